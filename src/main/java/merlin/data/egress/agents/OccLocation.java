package merlin.data.egress.agents;

import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.IEgressOccupiable;

/**
 * Result of looking for a place to put an occupant: the room and point found, and what is wrong there.
 */
public class OccLocation
{
	public final IEgressOccupiable room;
	public final Collection<EgressAgent> overlapping;
	public final boolean overlapsWalls;
	public final boolean failsFilter;
	public final Point3d point;

	public OccLocation(IEgressOccupiable room, Collection<EgressAgent> overlapping, boolean overlapsWalls, boolean failsFilter,
			Point3d point)
	{
		this.room = room;
		this.overlapping = overlapping;
		this.overlapsWalls = overlapsWalls;
		this.failsFilter = failsFilter;
		this.point = point;
	}

	public boolean isOverlappingAgents()
	{
		return !overlapping.isEmpty();
	}
}
