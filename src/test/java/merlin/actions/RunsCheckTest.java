/*
 * Checks RunInferno.problems, which maps each offending object to a message. The boolean selects
 * which checks apply. For an empty model, true reports only the missing rooms, while false reports
 * the missing occupants and the missing exit.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Model;

/** The rules of the check before the simulator input is written. */
public class RunsCheckTest
{
	@Test
	public void errorsAndWarningsOfTheModel()
	{
		MerlinData md = new MerlinData(false);
		assertEquals(List.of("The model has no rooms."), new ArrayList<>(RunInferno.problems(md, true).values()));
		assertEquals(List.of("The model has no occupants.", "The model has no exit."), new ArrayList<>(RunInferno.problems(md, false).values()));

		// buildModel gives a model with no problems under either setting.
		InfernoWriteMeshTest.buildModel(md);
		assertTrue(RunInferno.problems(md, true).isEmpty());
		assertTrue(RunInferno.problems(md, false).isEmpty());

		EgressRoom a = md.floors.flatten(EgressRoom.class).iterator().next();
		EgressRoom empty = new EgressRoom("E", new Model());
		Point3d p = new Point3d(0, 1, 0), q = new Point3d(0, 2, 0);
		// Both sides of this door are the same room a.
		EgressDoor loop = new EgressDoor("L", false, a, a, new LineSeg3D(p, q), new LineSeg3D(p, q), new Point3d[] {p, q, q, p});
		EgressAgent out = new EgressAgent(md.profiles.getMembers(OccProfile.class).iterator().next(), md.behaviors.getMembers(Behavior.class).iterator().next(), 1);
		out.setName("Out");
		// This occupant has no room and stands at (50,50), outside the model.
		out.setLocation(new OccLocation(null, new ArrayList<>(), false, false, new Point3d(50, 50, 0)));
		md.floors.getActive().add(empty);
		md.floors.getActive().add(loop);
		md.agents.add(out);
		// The keys must come in this order: the empty room, the door looping to its own room, then
		// the occupant outside.
		assertEquals(List.of(empty, loop, out), new ArrayList<>(RunInferno.problems(md, true).keySet()));
	}
}
