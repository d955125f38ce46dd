// Replacement for the simulator's data model type Blockage: written from its callers.
package inferno.data2;

/**
 * An obstruction over some triangles of the navigation mesh that scales the speed across them.
 */
public class Blockage
{
	public String name;
	public Material display;
	public double velFactor;
	public int[] triIds = new int[0];

	public Material getDisplay()
	{
		return display;
	}

	public String getName()
	{
		return name;
	}

	public double getVelFactor()
	{
		return velFactor;
	}

	public int[] getTriIds()
	{
		return triIds;
	}
}
