// Replacement for the simulator's data model type WaitGoal: written from its callers.
package inferno.data2.ai;

import thunderheadeng.util.stat.IDistributedVal;

/**
 * Wait for a time drawn from a distribution.
 */
public class WaitGoal implements IGoal
{
	public final IDistributedVal<?> time;

	public WaitGoal(IDistributedVal<?> time)
	{
		this.time = time;
	}
}
