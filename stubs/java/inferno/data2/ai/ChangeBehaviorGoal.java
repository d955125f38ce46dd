// Replacement for the simulator's data model type ChangeBehaviorGoal: written from its callers.
package inferno.data2.ai;

import inferno.sim.BehaviorSim;

import thunderheadeng.util.stat.IUrn;

/**
 * Switch to a behaviour drawn from an urn.
 */
public class ChangeBehaviorGoal implements IGoal
{
	private final IUrn<BehaviorSim> d_urn;

	public ChangeBehaviorGoal(IUrn<BehaviorSim> urn)
	{
		d_urn = urn;
	}

	public IUrn<BehaviorSim> getBehaviorUrn()
	{
		return d_urn;
	}
}
