// Replacement for the simulator's data model type OccGroupType: written from its callers.
package inferno.sim;

import java.awt.Color;
import java.util.Map;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/**
 * A movement group template: groups of it are formed from occupants (of the given profiles, if any).
 */
public class OccGroupType implements IOccGroup
{
	/** Group size for one profile. */
	public static class ProfileEntry
	{
		public ICurve<?> prefNumberOfMembers, minNumberOfMembers;
		public boolean allowSmallerGroups;
	}

	public final int id;
	public final String name;
	public double maxDistance = 2, slowdownTime = 1, heightMultiplier = 1;
	public boolean requiresLeader, allowSmallerGroups = true, useExactDistCalc = true, restrictRoom, isNoGroupType;
	public Color color = Color.GRAY;
	public ICurve<?> prefNumberOfMembers = new ConstantCurve<>(new UnitDouble(2, Unit.ONE)),
			minNumberOfMembers = new ConstantCurve<>(new UnitDouble(1, Unit.ONE));
	public Map<OccProfileSim, ProfileEntry> profileMap;
	public OccProfileSim leaderProfile;

	public OccGroupType(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	@Override
	public double getMaxDistance()
	{
		return maxDistance;
	}

	@Override
	public double getSlowdownTime()
	{
		return slowdownTime;
	}

	@Override
	public boolean requiresLeader()
	{
		return requiresLeader;
	}

	@Override
	public Color getColor()
	{
		return color;
	}

	@Override
	public int getID()
	{
		return id;
	}
}
