// Replacement for the simulator's data model type EngineOp: written from its callers.
package inferno.sim;

import java.util.Collection;

import javax.vecmath.Vector2d;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.IIdentifiable;

/**
 * A timed change of the simulated world.
 */
public abstract class EngineOp
{
	public static class AddBlockage extends EngineOp
	{
		public Blockage b;
	}

	public static class RemoveBlockage extends EngineOp
	{
		public Blockage b;
	}

	/** Opens or closes a door (est null: open), or sets its one-way direction. */
	public static class SetDoorState extends EngineOp
	{
		public ANode door;
		public boolean openOrClose, setDirection;
		public Object est;
		public Vector2d onewayVec;
	}

	public static class SetSpeedModifier extends EngineOp
	{
		/** A speed set to a value (CONSTANT) or scaled by it (FACTOR). */
		public static class Modifier
		{
			public enum Type
			{
				CONSTANT, FACTOR
			}

			public Type type;
			public double value;
		}

		public Modifier modifier;
		public Collection<? extends IIdentifiable> tris;
	}

	public static class MultiOp extends EngineOp
	{
		public Iterable<EngineOp> ops;
	}
}
