/*
 * Exercises the undo history directly on fresh data objects, with no window involved. Each edit is
 * bracketed by Undo.begin and Undo.end, inner begin/end pairs join the outer step, and the tests
 * then walk the history with undo and redo. It also checks that UIHook.run runs an op off the
 * event thread while md.ui calls return to it, and that subtracting an area is recorded as one
 * reversible step.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.scripting.ScriptObj;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;

public class FrameworkUndoTest
{
	/**
	 * Follows the order a real edit uses: take write access, open the step, append the script at
	 * index size, close the step, release write access.
	 */
	private static ScriptObj addScript(MerlinData md, String text)
	{
		ScriptObj s = new ScriptObj();
		s.setScript(text);
		md.beginWrite();
		Undo.begin("New Custom Script");
		AddObject.add(md, md.customScripts, md.customScripts.getMembers().size(), s);
		Undo.end(md);
		md.endWrite();
		return s;
	}

	private static void edit(MerlinData md, ScriptObj s, String text)
	{
		Undo.begin("Edit");
		Undo.begin("nested");
		// Records the script's current text before setScript changes it, so an undo restores "a";
		// recording after the change would restore the new text.
		Undo.insertUndoEntry_restore(md, s);
		s.setScript(text);
		Undo.end(md);
		Undo.end(md);
	}

	@Test
	public void undoAndRedoStepBackAndForthThroughAddAndEdit()
	{
		MerlinData md = new MerlinData(false);
		ScriptObj s = addScript(md, "a");
		edit(md, s, "b");
		// Recording steps also marks the data as modified.
		assertTrue(md.modified);

		Undo.undo(md); // one step: the nested begin/end did not split it
		assertEquals("a", s.getScript());
		Undo.undo(md);
		assertTrue(md.customScripts.getMembers().isEmpty());
		Undo.undo(md); // nothing left: no change
		Undo.redo(md);
		// Redo puts back the very same object that undo removed.
		assertSame(s, md.customScripts.getMembers().iterator().next());
		Undo.redo(md);
		assertEquals("b", s.getScript());

		Undo.undo(md);
		edit(md, s, "c"); // a new step drops the redo steps
		// The new step dropped the old redo step, so redo changes nothing and the text stays "c".
		Undo.redo(md);
		assertEquals("c", s.getScript());
	}

	@Test
	public void emptyStepsAreNotRecordedAndAResetClearsTheHistory()
	{
		MerlinData md = new MerlinData(false);
		ScriptObj s = addScript(md, "a");
		// A step with no recorded entries; the following undo skips past it and removes the script
		// instead.
		Undo.begin("nothing");
		Undo.end(md);
		Undo.undo(md);
		assertTrue(md.customScripts.getMembers().isEmpty());

		Undo.redo(md);
		// A model-reset event clears the history, so the next undo leaves the redone script in
		// place.
		md.getEvents().changed(md, MerlinData.MODEL_RESET);
		Undo.undo(md);
		assertSame(s, md.customScripts.getMembers().iterator().next());
	}

	@Test
	public void runWaitsForTheOpAndKeepsTheEventThreadServing() throws Exception
	{
		MerlinData md = new MerlinData(false);
		boolean[] res = new boolean[3];
		// run is called on the event thread, yet the op runs elsewhere and calls md.ui back onto
		// the event thread; this only finishes because the event thread keeps serving while run
		// waits. res[2] being set shows that run returned only after the op finished.
		SwingUtilities.invokeAndWait(() -> UIHook.run(null, "test", new AMerlinOp()
		{
			@Override
			public void run(merlin.MerlinApp app, MerlinData data)
			{
				res[0] = SwingUtilities.isEventDispatchThread();
				res[1] = md.ui(() -> SwingUtilities.isEventDispatchThread());
				res[2] = true;
			}
		}, 0));
		assertFalse(res[0]);
		assertTrue(res[1]);
		assertTrue(res[2]);
	}

	/**
	 * A horizontal rectangle at height z with corners going counterclockwise seen from above; the
	 * plane passed matches that height.
	 */
	private static EgressRoom room(double x0, double y0, double x1, double y1, double z)
	{
		Model m = new Model();
		m.addPolygonFace(0, new Plane3d(0, 0, 1, -z), new Point3d(x0, y0, z), new Point3d(x1, y0, z), new Point3d(x1, y1, z), new Point3d(x0, y1, z));
		return new EgressRoom("r", m);
	}

	/**
	 * Sums the areas of all faces of the room's model.
	 */
	private static double area(EgressRoom r)
	{
		return r.getModel().getFaces().stream().mapToDouble(Face::getArea).sum();
	}

	@Test
	public void subtractCutsOverlappingRoomsOnTheSameLevelAsOneUndoStep()
	{
		MerlinData md = new MerlinData(false);
		// a and above are 10 by 10 squares at heights 0 and 3; inside is a 2 by 2 square at x 6 to
		// 8, y 4 to 6, on the same level as a.
		EgressRoom a = room(0, 0, 10, 10, 0), above = room(0, 0, 10, 10, 3), inside = room(6, 4, 8, 6, 0);
		md.floors.getActive().add(a);
		md.floors.getActive().add(above);
		md.floors.getActive().add(inside);
		Model before = a.getModel();

		md.beginWrite();
		Undo.begin("Subtract Area");
		// The cutter covers x 5 to 20 and y 0 to 10 near height 0: it removes a's right half (100
		// becomes 50), leaves above alone because it lies on another level, and removes inside,
		// which lies wholly within it.
		SubtractAction.subtract(null, md, 0, r -> {}, room(5, 0, 20, 10, 0.1));
		Undo.end(md);
		md.endWrite();
		assertEquals(50, area(a), 1e-6);
		assertEquals(100, area(above), 1e-6);
		assertEquals(List.of(a, above), md.floors.flatten(EgressRoom.class)); // inside was covered whole

		Undo.undo(md);
		// Undo puts back the original model object itself and brings the removed room back, giving
		// three rooms again.
		assertSame(before, a.getModel());
		assertEquals(3, md.floors.flatten(EgressRoom.class).size());
	}
}
