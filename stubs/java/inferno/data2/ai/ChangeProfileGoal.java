// Replacement for the simulator's data model type ChangeProfileGoal: written from its callers.
package inferno.data2.ai;

import inferno.sim.OccProfileSim;

import thunderheadeng.util.stat.IUrn;

/**
 * Switch to a profile drawn from an urn.
 */
public class ChangeProfileGoal implements IGoal
{
	private final IUrn<OccProfileSim> d_urn;

	public ChangeProfileGoal(IUrn<OccProfileSim> urn)
	{
		d_urn = urn;
	}

	public IUrn<OccProfileSim> getProfileUrn()
	{
		return d_urn;
	}

	public Iterable<OccProfileSim> getAllTargetProfiles()
	{
		return d_urn.getWeights().keySet();
	}
}
