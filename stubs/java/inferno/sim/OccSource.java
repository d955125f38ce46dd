// Replacement for the simulator's data model type OccSource: written from its callers.
package inferno.sim;

import java.util.ArrayList;
import java.util.Collection;

import inferno.data2.ANode;
import inferno.data2.value.IFunction1d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.stat.IUrn;

/**
 * A source that adds occupants over time within its bounds (or component): their profiles, behaviours
 * and group templates are drawn from urns; the flow rate is a function of time.
 */
public class OccSource
{
	public String name;
	public IFunction1d flowrate;
	public IUrn<OccProfileSim> profileUrn;
	public IUrn<BehaviorSim> behaviorUrn;
	public IUrn<OccGroupType> groupUrn;
	public AABox bounds = new AABox();
	public boolean enforceFlowrate;
	public ANode component;

	public String getName()
	{
		return name;
	}

	/** The profiles of the profile urn and the leader profiles of the group templates. */
	public Iterable<OccProfileSim> getAllProfiles()
	{
		Collection<OccProfileSim> ans = new ArrayList<>(getProfiles());
		if (groupUrn != null)
			for (OccGroupType t : groupUrn.getWeights().keySet())
				if (t.leaderProfile != null && !ans.contains(t.leaderProfile))
					ans.add(t.leaderProfile);
		return ans;
	}

	public Collection<OccProfileSim> getProfiles()
	{
		return profileUrn.getWeights().keySet();
	}

	public Collection<BehaviorSim> getBehaviors()
	{
		return behaviorUrn.getWeights().keySet();
	}

	public IFunction1d getFlowrate()
	{
		return flowrate;
	}

	public IUrn<OccProfileSim> getProfileUrn()
	{
		return profileUrn;
	}

	public IUrn<BehaviorSim> getBehaviorUrn()
	{
		return behaviorUrn;
	}

	public IUrn<OccGroupType> getGroupUrn()
	{
		return groupUrn;
	}

	public AABox getBounds()
	{
		return bounds;
	}

	public boolean isEnforceFlowrate()
	{
		return enforceFlowrate;
	}

	public ANode getComponent()
	{
		return component;
	}
}
