/*
 * Places agents on the x axis in an AgentOverlapDetector and queries it with both cylinder and
 * polygon shapes. One agent uses the default profile's shape, held in CYLINDER. The other uses a
 * profile whose shape wraps a default VehicleShape. The boolean argument of each query chooses
 * whether the polygon's outer outline or only its body counts, as the paired assertions show.
 */
package merlin.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;

import org.junit.Test;

public class AgentOverlapDetectorTest
{
	private static final OccProfile.OccShape CYLINDER = OccProfile.PROP_SHAPE.defVal;
	/**
	 * The radius used for every query, half of 0.4558, about 0.228.
	 */
	private static final double R = 0.4558 / 2;

	/**
	 * Each agent gets its own copy of the profile and a location with no room at (x, 0, 0). It is
	 * then registered with the detector, which the queries below rely on.
	 */
	private static EgressAgent agent(AgentOverlapDetector d, OccProfile prof, double x)
	{
		EgressAgent a = new EgressAgent(new OccProfile(prof), null, 1);
		a.setLocation(new OccLocation(null, Collections.emptyList(), false, false, new Point3d(x, 0, 0)));
		d.add(a);
		return a;
	}

	@Test
	public void cylindersAndPolygonsOverlapByTheirOutlines()
	{
		AgentOverlapDetector d = new AgentOverlapDetector(new MerlinData(false));
		OccProfile person = new OccProfile();
		OccProfile cart = new OccProfile();
		VehicleShape vs = new VehicleShape(); // body 1.1 m x 0.7 m, outer outline 0.1 m wider
		OccProfile.OccShape polygon = new OccProfile.OccShape(vs, null, null, null, null);
		cart.setProperty(OccProfile.PROP_SHAPE, polygon);
		EgressAgent a = agent(d, person, 0);
		EgressAgent b = agent(d, cart, 5);

		// The two circles' radii add up to 0.4558, so centres 0.4 apart overlap and centres 0.5
		// apart do not.
		assertEquals(Collections.singletonList(a), new ArrayList<>(d.detectOverlap(CYLINDER, new Point3d(0.4, 0, 0), R, 0, true)));
		assertTrue(d.detectOverlap(CYLINDER, new Point3d(0.5, 0, 0), R, 0, true).isEmpty());
		// A query made with an agent does not report that agent itself, and the cart at x 5 is far
		// out of reach.
		assertTrue(d.detectOverlap(a).isEmpty());

		// a circle reaching 5.62 meets the outer outline (to 5.65) but not the body (to 5.55)
		assertTrue(d.detectOverlap(CYLINDER, new Point3d(5.85, 0, 0), R, 0, true).contains(b));
		assertTrue(d.detectOverlap(CYLINDER, new Point3d(5.85, 0, 0), R, 0, false).isEmpty());
		// polygon against polygon: outer outlines 5.60..5.65 overlap, bodies 5.55 and 5.70 do not
		assertTrue(d.detectOverlap(polygon, new Point3d(6.25, 0, 0), R, 0, true).contains(b));
		assertTrue(d.detectOverlap(polygon, new Point3d(6.25, 0, 0), R, 0, false).isEmpty());
		// turned a quarter, the polygon no longer reaches along x
		assertTrue(d.detectOverlap(polygon, new Point3d(6.25, 0, 0), R, Math.PI / 2, true).isEmpty());
	}
}
