// Replacement for the simulator's data model type IDoorFlowrate: written from its callers.
package inferno.sim;

/**
 * How fast occupants pass a door: from its queue, or a fixed rate.
 */
public interface IDoorFlowrate
{
	/** A fixed rate, occupants per second. */
	class Fixed implements IDoorFlowrate
	{
		public final double flowrate;

		public Fixed(double flowrate)
		{
			this.flowrate = flowrate;
		}
	}
}
