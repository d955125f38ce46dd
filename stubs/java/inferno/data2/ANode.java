// Replacement for the simulator's data model type ANode: written from its callers.
package inferno.data2;

import inferno.sim.DoorQueue;

import thunderheadeng.geometry.AABox;

/**
 * A node of the simulator's model: a room, door, stair or ramp, with its capacity, animation, one-way
 * direction and the bounds of its geometry.
 */
public class ANode
{
	public String name;
	public DoorQueue doorQueue;
	public StairData stairData;
	public Capacity capacity;
	public int animationId;
	public DoorDir onewayDir;
	public AABox bounds = new AABox();

	public ANode(String name)
	{
		this.name = name;
	}

	public Capacity getCapacity()
	{
		return capacity;
	}

	public int getAnimationId()
	{
		return animationId;
	}

	public DoorDir getOnewayDir()
	{
		return onewayDir;
	}

	public AABox getGeometryBounds()
	{
		return bounds;
	}

	/** Most occupants the node may hold. */
	public abstract static class Capacity
	{
		public abstract int getMaxOccCount();
	}

	/** A fixed number of occupants. */
	public static class Count extends Capacity
	{
		private final int d_max;

		public Count(int max)
		{
			d_max = max;
		}

		@Override
		public int getMaxOccCount()
		{
			return d_max;
		}
	}

	/** Occupants per square metre over the node's area. */
	public static class Density extends Capacity
	{
		private final double d_density, d_area;

		public Density(double density, double area)
		{
			d_density = density;
			d_area = area;
		}

		public double getDensity()
		{
			return d_density;
		}

		@Override
		public int getMaxOccCount()
		{
			return (int) Math.floor(d_density * d_area);
		}
	}
}
