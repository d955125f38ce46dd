// Replacement for the simulator's data model type StairData: written from its callers.
package inferno.data2;

/**
 * Step size of a stair node.
 */
public class StairData
{
	public final double rise, tread;

	public StairData(double rise, double tread)
	{
		this.rise = rise;
		this.tread = tread;
	}
}
