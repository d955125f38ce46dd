/*
 * Keeps a spatial locator of egress agents up to date lazily and reports which agents overlap a
 * given body. add and update only queue an agent in an identity set. Each overlap query first
 * pushes the queued agents into the locator, except agents matched by the query's exclude
 * predicate, which stay queued. A query builds an axis-aligned search box from a sphere around a
 * cylinder agent or from a polygon agent's outline, asks the locator for candidates inside that
 * box, and then runs an exact test on each candidate that depends on both shape types.
 */
package merlin.geom;

import common.geom.Intersect;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/**
 * Identifies overlaps between agents, using either their cylinder or their
 * polygon shape.
 */
public class AgentOverlapDetector
{
    private final GeomLocator d_locator;
    /**
     * Agents whose locator entry is stale; after a full flush it is replaced by a new set instead
     * of being cleared.
     */
    private Set<EgressAgent> d_dirtyAgents;

    public AgentOverlapDetector(MerlinData data)
    {
        d_locator = new GeomLocator(data);
        // The queue must exist before the first add or update call.
        clearDirty();
    }

    private void clearDirty()
    {
        d_dirtyAgents = new LinkedIdentityHashSet();
    }

    public GeomLocator getLocator()
    {
        return d_locator;
    }

    //flags agent as needing update; the locator is only updated lazily,
    //before the next overlap test.
    public void add(EgressAgent a)
    {
        d_dirtyAgents.add(a);
    }

    public void update(EgressAgent a)
    {
        d_dirtyAgents.add(a);
    }

    public void remove(EgressAgent a)
    {
        // Removal takes effect in the locator at once, not lazily; dropping the agent from the
        // queue too keeps the next flush from calling update on it.
        d_locator.remove(a);
        d_dirtyAgents.remove(a);
    }

    /**
     * Calls locator update on every queued agent and then replaces the queue; an empty queue
     * returns early and keeps the current set.
     */
    public void updateDirty()
    {
        if (d_dirtyAgents.isEmpty())
        {
            return;
        }
        for (EgressAgent a : d_dirtyAgents)
        {
            updateDirtyObj(a);
        }
        clearDirty();
    }

    private void updateDirty(Predicate<EgressAgent> toExclude)
    {
        if (d_dirtyAgents.isEmpty())
        {
            return;
        }
        // When the predicate equals Predicates.alwaysFalse(), which the five-argument
        // detectOverlap passes, no agent can be excluded, so the simpler full flush is used.
        if (toExclude.equals(Predicates.alwaysFalse()))
        {
            updateDirty();
            return;
        }
        // An explicit iterator is used so flushed agents can be removed from the set while it is
        // walked.
        Iterator<EgressAgent> iter = d_dirtyAgents.iterator();
        while (iter.hasNext())
        {
            EgressAgent a = iter.next();
            if (toExclude.test(a))
            {
                continue; //excluded agents stay dirty
            }
            updateDirtyObj(a);
            iter.remove();
        }
    }

    private void updateDirtyObj(EgressAgent a)
    {
        d_locator.update(a);
    }

    private static double getRadius(EgressAgent agent)
    {
        // Radius is half the shoulder width, in Geometry.LENGTH_UNIT; a width of 0.5 gives a
        // radius of 0.25.
        return agent.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5;
    }

    public Collection<EgressAgent> detectOverlap(EgressAgent agent)
    {
        // Uses the agent's own shape, location, radius and angle, treats the query as the
        // initial-path case, and passes Filters.accept(agent) as the exclude predicate so the
        // agent does not report itself.
        return detectOverlap(agent.getProfile().getProperty(OccProfile.PROP_SHAPE),
                agent.getLocation(),
                agent.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5,
                agent.getAngle().getValue(Geometry.ANGLE_UNIT), true,
                Filters.accept(agent));

    }

    public Collection<EgressAgent> detectOverlap(OccProfile.OccShape agentShape,
            Point3d loc,
            double agentRadius,
            double agentAngle,
            boolean isInitPath)
    {

        return detectOverlap(agentShape, loc, agentRadius, agentAngle,
                isInitPath, Predicates.alwaysFalse());

    }

    public Collection<EgressAgent> detectOverlap(OccProfile.OccShape agentShape,
            Point3d loc,
            double agentRadius,
            double agentAngle,
            boolean isInitPath,
            Predicate<EgressAgent> pexclude)
    {
        // Flushes before searching so candidates are found at their latest positions; excluded
        // agents are not refreshed here.
        updateDirty(pexclude);
        AABox areaOfOverlap;
        Point3d[] ppoly = null;
        if (agentShape.type.equals(VehicleShape.ShapeType.CYLINDER))
        {
            SphereSearch sphere = new SphereSearch(loc, agentRadius);
            areaOfOverlap = sphere.getBounds();
        }
        else
        {
            assert agentShape.type.equals(VehicleShape.ShapeType.POLYGON);
            // isInitPath selects outer points rather than body points, and the callback below
            // makes the same choice for each polygon candidate.
            if (isInitPath)
            {
                ppoly = agentShape.vehicleShape.getOuterPoints(loc, agentAngle);
            }
            else
            {
                ppoly = agentShape.vehicleShape.getBodyPoints(loc, agentAngle);
            }
            areaOfOverlap = new AABox(ppoly);
        }

        final Set<EgressAgent> agents = new LinkedIdentityHashSet();
        final Point3d[] fnpoly = ppoly;
        // The box search is only a coarse filter; this callback runs the exact test for each
        // candidate the locator reports.
        IResult<IDisplayableGeomSrc> r = new IResult<IDisplayableGeomSrc>()
        {
            @Override
            public void mark(IDisplayableGeomSrc obj, Containment c)
            {
                assert obj instanceof EgressAgent;
                EgressAgent a = (EgressAgent) obj;
                if (pexclude.test(a))
                {
                    return; // excluded agent - skip
                }
                OccProfile.OccShape otherShape;
                otherShape = a.getProfile().getProperty(OccProfile.PROP_SHAPE);
                double otherAngle = a.getAngle().getValue(Geometry.ANGLE_UNIT);

                //<editor-fold defaultstate="collapsed" desc="body collision">
                boolean intersect;
                // There are four cases: sphere against sphere with a 1e-06 tolerance, circle
                // against polygon in either direction, and two coplanar polygons.
                if (otherShape.type.equals(VehicleShape.ShapeType.CYLINDER))
                {
                    if (agentShape.type.equals(VehicleShape.ShapeType.CYLINDER))
                    {
                        intersect = Inter3D.sphereSphereIsect(loc, agentRadius,
                                a.getLocation(), AgentOverlapDetector.getRadius(a),
                                1e-06);

                    }
                    else
                    {
                        assert agentShape.type.equals(VehicleShape.ShapeType.POLYGON);
                        intersect = Intersect.circlePoly(a.getLocation(), AgentOverlapDetector.getRadius(a), fnpoly);
                    }
                }
                else
                {
                    assert otherShape.type.equals(VehicleShape.ShapeType.POLYGON);
                    Point3d[] otherPoly;
                    if (isInitPath)
                    {
                        otherPoly = otherShape.vehicleShape.getOuterPoints(a.getLocation(), otherAngle);
                    }
                    else
                    {
                        otherPoly = otherShape.vehicleShape.getBodyPoints(a.getLocation(), otherAngle);

                    }
                    if (agentShape.type.equals(VehicleShape.ShapeType.CYLINDER))
                    {
                        intersect = Intersect.circlePoly(loc, agentRadius, otherPoly);
                    }
                    else
                    {
                        intersect = Inter3D.testCoplanarCPolyCPoly(fnpoly,
                                otherPoly, 1e-06);
                    }
                }
                //</editor-fold>
                if (intersect)
                {
                    agents.add(a);
                }
            }
        };
        d_locator.find(areaOfOverlap, r,
                1);

        // With no hits, the shared immutable empty list is returned; otherwise the caller gets the
        // result set itself.
        return agents.isEmpty() ? Collections.<EgressAgent>emptyList() : agents;
    }

}
