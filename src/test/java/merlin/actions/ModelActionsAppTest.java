/*
 * Exercises the program's model actions against one application instance, started once on the
 * Swing event thread, whose data is reset before each test. Helpers run work on the event thread
 * and drain what it queues, poll a condition, set the selection and fire an action, and build
 * rooms, occupants and imported slabs. Many tests apply an action through its static entry point
 * or UI hook, check the model, then call Undo.undo to see the step revert. Actions that open a
 * modal dialog run on their own thread while the test thread finds the dialog by title and answers
 * it.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import merlin.MerlinApp;
import merlin.actions.geomops.CleanupRooms;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.builders.PlanarGeomBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.builders.WaitActionBuilder;
import merlin.data.Composite;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.camera.IViewObj;
import merlin.data.image.RasterImage;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;
import merlin.data.material.Material;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;
import merlin.treeview.TreeView;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.stat.ConstantCurve;

/**
 * Runs the model actions in the running program (its licence check left in force, refusing).
 */
public class ModelActionsAppTest
{
	/**
	 * Shared by every test; created once in start and never replaced.
	 */
	private static MerlinApp s_app;
	/**
	 * Fetched again in reset before each test, so every test works on the freshly reset data of
	 * the same application.
	 */
	private MerlinData md;

	@BeforeClass
	public static void start() throws Exception
	{
		// The application builds Swing components, so it is constructed on the event thread with
		// an empty argument array, and start waits for it.
		SwingUtilities.invokeAndWait(() -> s_app = new MerlinApp(new String[0]));
	}

	@Before
	public void reset() throws Exception
	{
		md = s_app.getData();
		// Resetting on the event thread, through onEDT, also drains the events the reset posts, so
		// the test starts from a settled model.
		onEDT(() -> md.reset());
	}

	/**
	 * Runs r on the event thread and waits. The second, empty invokeAndWait returns only after the
	 * events r posted before it have run, so follow-up work r scheduled with invokeLater is done
	 * when the caller continues.
	 */
	private static void onEDT(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Whether c holds on the event thread within 5 s. */
	private static boolean eventually(BooleanSupplier c) throws Exception
	{
		// A one-element array, because the lambda below cannot assign a captured local variable.
		boolean[] ok = new boolean[1];
		// Up to 100 tries: the first at once, then 50 ms apart, giving 99 × 50 ms ≈ 5 s. The loop
		// stops at the first true; the result stays false if c never held.
		for (int i = 0; i < 100 && !ok[0]; i++)
		{
			Thread.sleep(i == 0 ? 0 : 50);
			onEDT(() -> ok[0] = c.getAsBoolean());
		}
		return ok[0];
	}

	private void press(Action a, Object... selection) throws Exception
	{
		// Replaces the whole selection with the given objects; with no arguments the selection
		// becomes an empty list.
		onEDT(() -> md.selection.set(List.of(selection)));
		// Checked after the selection change has been processed, so the action's enabled state
		// reflects the new selection.
		assertTrue(a.isEnabled());
		onEDT(() -> a.actionPerformed(new ActionEvent(s_app.getMainFrame(), ActionEvent.ACTION_PERFORMED, null)));
	}

	/** A room on the active floor over [x0,x1]x[y0,y1] at height 0, all its edges walls. */
	private EgressRoom room(String name, double x0, double y0, double x1, double y1)
	{
		Model m = new Model();
		// One square face in the z = 0 plane with an upward normal, with corners listed
		// counterclockwise for x1 > x0 and y1 > y0.
		m.addPolygonFace(0, new Plane3d(new Vector3d(0, 0, 1), new Point3d()), new Point3d(x0, y0, 0), new Point3d(x1, y0, 0), new Point3d(x1, y1, 0), new Point3d(x0, y1, 0));
		// Putting every edge in group 1 makes every edge a wall, as the helper's comment says; the
		// merge test relies on the shared edge losing that status.
		for (Edge e : m.getEdges())
			e.groups = new int[] { 1 };
		EgressRoom r = new EgressRoom(name, m);
		md.floors.getActive().add(r);
		return r;
	}

	/**
	 * A point on the ground plane, where every helper room lies.
	 */
	private static Point3d p(double x, double y)
	{
		return new Point3d(x, y, 0);
	}

	@Test
	public void addOccupantsFillsTheRoomWithoutOverlapAsOneUndoStep()
	{
		EgressRoom r = room("R", 0, 0, 5, 5);
		OccProfile prof = md.profiles.flatten(OccProfile.class).iterator().next();
		Behavior beh = md.behaviors.flatten(Behavior.class).iterator().next();
		// Count 30 with density -1; the later call gives count 0 with density 0.4 instead, so the
		// two calls cover both ways of sizing a fill.
		List<EgressAgent> added = AddOccupants.add(md, List.of(r), 30, -1, prof, beh, new Random(1));
		assertEquals(30, added.size());
		// Brought up to date before any query, so the overlap checks see the occupants just
		// placed.
		md.agentOverlapDetector.updateDirty();
		for (EgressAgent a : added)
		{
			assertTrue(r.isWalkable(a.getLocation()));
			assertTrue(md.agentOverlapDetector.detectOverlap(a).isEmpty());
			// Each occupant gets its own profile whose parent is the chosen one, not the chosen
			// profile itself.
			assertSame(prof, a.getProfile().getProfParent());
		}
		// density: 0.4 per m² of 25 m²
		assertEquals(10, AddOccupants.add(md, List.of(r), 0, 0.4, prof, beh, new Random(2)).size());
		// Two undo steps, one for each add call, leave no occupants at all.
		Undo.undo(md);
		Undo.undo(md);
		assertTrue(md.agents.flatten(EgressAgent.class).isEmpty());
	}

	@Test
	public void roomsAreDrawnFromTwoPickedPointsAndCutEachOther()
	{
		// The question callback always answers with its first option.
		PlanarGeomBuilder add = new PlanarGeomBuilder(md, new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, (t, x, d, o) -> o[0]));
		add.pointPicked(null, new UnitPoint3D(0, 0, 0, Geometry.LENGTH_UNIT));
		add.pointPicked(null, new UnitPoint3D(4, 4, 0, Geometry.LENGTH_UNIT));
		// A third pick starts a second rectangle, which stopPicking then discards.
		add.pointPicked(null, new UnitPoint3D(6, 2, 0, Geometry.LENGTH_UNIT));
		add.stopPicking(); // drops the unfinished corner
		// The second room spans 2..6 × 0..4, overlapping the first room's 0..4 × 0..4 on x from 2
		// to 4.
		add.pointPicked(null, new UnitPoint3D(2, 0, 0, Geometry.LENGTH_UNIT));
		add.pointPicked(null, new UnitPoint3D(6, 4, 0, Geometry.LENGTH_UNIT));
		List<EgressRoom> rooms = new ArrayList<>(md.floors.flatten(EgressRoom.class));
		assertEquals(2, rooms.size());
		assertTrue(rooms.get(0).isWalkable(p(1, 1)));
		assertFalse(rooms.get(0).isWalkable(p(3, 1))); // the second room took this area
		// The newer room keeps its whole rectangle, both inside and outside the overlap.
		assertTrue(rooms.get(1).isWalkable(p(3, 1)) && rooms.get(1).isWalkable(p(5, 3)));

		EgressAgent a = agent(5.5, 1); // placed last: the subtraction asks about it and takes it away
		List<String> asked = new ArrayList<>();
		// Records the text of each question so the test can check what was asked.
		PlanarGeomBuilder sub = new PlanarGeomBuilder(md, new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.SUBTRACT, (t, x, d, o) -> {
			asked.add(x);
			return o[0];
		}));
		// The subtracted rectangle 5..7 × 0..4 takes the east strip of the second room, including
		// the occupant at (5.5, 1).
		sub.pointPicked(null, new UnitPoint3D(5, 0, 0, Geometry.LENGTH_UNIT));
		sub.pointPicked(null, new UnitPoint3D(7, 4, 0, Geometry.LENGTH_UNIT));
		assertFalse(rooms.get(1).isWalkable(p(5.5, 3)));
		// Exactly one question is asked, it names the single occupant in the cut area, and that
		// occupant is removed.
		assertTrue(asked.size() == 1 && asked.get(0).contains("contains 1 occupant") && !md.agents.getMembers().contains(a));
		Undo.undo(md);
		// One undo brings back both the cut area and the removed occupant.
		assertTrue(rooms.get(1).isWalkable(p(5.5, 3)) && md.agents.getMembers().contains(a));
	}

	@Test
	public void theTreeTakesEveryChangeOfAWorker() throws Exception
	{
		// Added to the data from the test thread, outside the event thread.
		EgressAgent a = agent(1, 1);
		TreeView tv = s_app.getTreeView();
		// the tree takes a change on a later event (20 ms later while the model is being written)
		Predicate<Object> inTree = o -> Collections.list(((DefaultMutableTreeNode) tv.getModel().getRoot()).depthFirstEnumeration()).stream()
						.anyMatch(n -> ((DefaultMutableTreeNode) n).getUserObject() == o);
		// The tree shows the change only on a later event, so membership is polled instead of
		// checked once.
		assertTrue(eventually(() -> inTree.test(a)));
		// a Delete on a worker while the tree is taking the selection
		TreeSelectionListener del = e -> CompletableFuture.runAsync(() -> Delete.delete(md)).join();
		// The listener is attached only around this one selection change, so later selections
		// don't delete anything.
		onEDT(() -> {
			tv.addTreeSelectionListener(del);
			md.selection.set(a);
			tv.removeTreeSelectionListener(del);
		});
		// The occupant must leave both the data and the tree.
		assertTrue(eventually(() -> !md.agents.getMembers().contains(a) && !inTree.test(a)));
		// Sort by Floor reorders the occupants on a worker while the tree is rebuilt from them
		onEDT(() -> {
			for (int i = 0; i < 500; i++)
				agent(i * 0.01, 1);
		});
		// Three presses, each with the occupants group selected, so the sort runs repeatedly.
		for (int i = 0; i < 3; i++)
			press(SortByFloor.UI_HOOK, md.agents);
		// A failure would show as a visible frame whose title ends in "Error"; none may be
		// showing.
		assertFalse(List.of(Window.getWindows()).stream().anyMatch(w -> w.isShowing() && w instanceof JFrame && ((JFrame) w).getTitle().endsWith("Error")));
	}

	@Test
	public void mergedRoomsBecomeOneAndSeparatedRoomsSplit()
	{
		// A spans x 0..2 and B spans x 2..4, so the two rooms share the edge at x = 2.
		EgressRoom a = room("A", 0, 0, 2, 2), b = room("B", 2, 0, 4, 2);
		// The merge keeps A, which now covers both squares, and removes B from the floors.
		MergeGeom.merge(md, List.of(a, b));
		assertEquals(List.of(a), new ArrayList<>(md.floors.flatten(EgressRoom.class)));
		assertTrue(a.isWalkable(p(1, 1)) && a.isWalkable(p(3, 1)));
		// the shared edge is no wall any more, so the room stays one piece
		assertEquals(1, SeparateGeom.separate(md, List.of(a)).size());
		// The first undo reverts the separate, the second the merge, which restores B and A's
		// original square.
		Undo.undo(md);
		Undo.undo(md);
		assertEquals(2, md.floors.flatten(EgressRoom.class).size());
		assertFalse(a.isWalkable(p(3, 1)));

		md.beginWrite(); // as the program writes a model, so the view doesn't paint it meanwhile
		// A second face at x 10..12, not touching A's square, so A's model now has two
		// disconnected pieces.
		a.getModel().addPolygonFace(0, new Plane3d(new Vector3d(0, 0, 1), new Point3d()), p(10, 0), p(12, 0), p(12, 2), p(10, 2));
		md.endWrite();
		// Split into two rooms: A keeps its original square and the second part is a new room
		// holding the far face.
		List<EgressRoom> parts = SeparateGeom.separate(md, List.of(a));
		assertEquals(2, parts.size());
		assertTrue(parts.get(1).isWalkable(p(11, 1)) && !a.isWalkable(p(11, 1)));
		// A, the restored B and the new part.
		assertEquals(3, md.floors.flatten(EgressRoom.class).size());
	}

	@Test
	public void hooksEditTheSelection() throws Exception
	{
		// Three adjacent rooms, with A and C red and B blue.
		EgressRoom a = room("A", 0, 0, 2, 2), b = room("B", 2, 0, 4, 2), c = room("C", 4, 0, 6, 2);
		a.setColor(Color.RED);
		b.setColor(Color.BLUE);
		c.setColor(Color.RED);
		// Selecting by A's color picks every room of that color, in floor order.
		press(SelectByColor.UI_HOOK, a);
		assertEquals(List.of(a, c), new ArrayList<>(md.selection.getSelected(Object.class)));

		press(NewGroup.CONTEXT_HOOK, md.floors); // adds a floor
		// The hook leaves the new floor selected, which is how the test gets hold of it.
		Floor f2 = md.selection.getSelected(Floor.class).iterator().next();
		press(SetActiveFloor.UI_HOOK, f2);
		assertSame(f2, md.floors.getActive());
		// Once the selected floor is already active, the hook is disabled.
		assertFalse(SetActiveFloor.UI_HOOK.isEnabled());
		Undo.undo(md);
		assertFalse(md.floors.getActive() == f2);

		// A door between A and B on their shared edge, from (2, 0) to (2, 1), with the same
		// segment passed twice.
		EgressDoor d = new EgressDoor("D", false, a, b, new LineSeg3D(p(2, 0), p(2, 1)), new LineSeg3D(p(2, 0), p(2, 1)), new Point3d[0]);
		onEDT(() -> md.floors.getActive().add(d));
		press(MakeDoorsOneway.UI_HOOK, d);
		assertEquals(true, d.getProperty(EgressDoor.ONE_WAY));

		// The same hook on the occupants composite creates a group under it instead of a floor.
		press(NewGroup.CONTEXT_HOOK, md.agents);
		Composite<?> g = md.selection.getSelected(Composite.class).iterator().next();
		assertSame(md.agents, md.hierarchy.getParent(g));
		Undo.undo(md);
		// The default data has no occupants, so removing the group leaves the composite empty.
		assertTrue(md.agents.getMembers().isEmpty());
	}

	@Test
	public void newBehaviorWaitsThenGoesToExits()
	{
		WaitActionBuilder wb = new WaitActionBuilder(md);
		// A constant 30-second wait curve.
		wb.setWaitTime(new ConstantCurve<>(new UnitDouble(30, SI.SECOND)));
		// The order is kept: wait first, then go to the exits.
		List<IBehaviorAction> actions = List.of(wb.build(), new GotoExits());
		Behavior b = NewBehavior.newBehavior(md, md.behaviors, "Wait 30", actions);
		assertSame(md.behaviors, md.hierarchy.getParent(b));
		assertEquals(actions, new ArrayList<>(b.getMembers()));
		// The built Wait holds the very curve object the builder returns.
		assertSame(wb.getWaitTime(), ((Wait) b.getMembers().iterator().next()).getWaitTime());
		assertTrue(b.isTerminal());
		Undo.undo(md);
		assertFalse(md.behaviors.getMembers().contains(b));
		// The behavior that existed before the new one remains after undo.
		assertNotNull(md.behaviors.getMembers().iterator().next());
	}

	private EgressAgent agent(double x, double y)
	{
		// A new profile derived from the first existing profile, and the first existing behavior.
		EgressAgent a = new EgressAgent(new OccProfile(md.profiles.flatten(OccProfile.class).iterator().next()), md.behaviors.flatten(Behavior.class).iterator().next(), 1);
		// A location with no room, at z = 0.
		a.setLocation(new OccLocation(null, List.of(), false, false, p(x, y)));
		// Added straight to the occupants composite, outside any action.
		md.agents.add(a);
		return a;
	}

	@Test
	public void occupantActionsReduceRegroupReseedAndScatter() throws Exception
	{
		EgressRoom r = room("R", 0, 0, 4, 4);
		List<EgressAgent> all = new ArrayList<>();
		// i = 0 and 1 give (0.5, 0.5) and (1.5, 0.5); i = 2..4 give (3.5, 0.5), (3.5, 1.5) and
		// (3.5, 2.5).
		for (int i = 0; i < 5; i++)
			all.add(agent(i < 2 ? 0.5 + i : 3.5, i < 2 ? 0.5 : 0.5 + i - 2));
		long seed = all.get(0).getSeed();
		// Only the first occupant is selected, so only its seed is checked for a change.
		press(NewAgentSeeds.UI_HOOK, all.get(0));
		assertFalse(seed == all.get(0).getSeed());

		// Groups of 2 for 5 occupants give three groups: 2, 2 and 1.
		CreateGroupsAction.createGroups(md, all, 2);
		List<Composite> groups = new ArrayList<>(md.agents.getMembers(Composite.class));
		assertEquals(3, groups.size());
		assertEquals(List.of(all.get(0), all.get(1)), new ArrayList<>(groups.get(0).getMembers())); // nearest together
		assertEquals(1, groups.get(2).getMembers().size());

		// Scatters every occupant with a fixed seed; each must land walkable in R and without
		// overlap.
		RandomizeOccPositions.randomize(md, all, new Random(3));
		md.agentOverlapDetector.updateDirty();
		for (EgressAgent a : all)
			assertTrue(r.isWalkable(a.getLocation()) && md.agentOverlapDetector.detectOverlap(a).isEmpty());

		// The call returns the removed occupants: 3 of the 5 are taken out, leaving 2.
		assertEquals(3, ReducePopulation.reduce(md, all, 0.5, new Random(4)).size());
		assertEquals(2, md.agents.flatten(EgressAgent.class).size());
		Undo.undo(md);
		assertEquals(5, md.agents.flatten(EgressAgent.class).size());
	}

	@Test
	public void invalidAndConflictingObjectsAreFound()
	{
		// A spans 0..4 and B spans 3..6, so they overlap on x 3..4; C at 10..12 overlaps neither.
		EgressRoom a = room("A", 0, 0, 4, 4), b = room("B", 3, 0, 6, 4), c = room("C", 10, 0, 12, 2);
		// out stands in no room; x and y are only 0.1 m apart inside C.
		EgressAgent out = agent(20, 20), x = agent(11, 1), y = agent(11.1, 1);
		// An occupant inside A that is not expected in either list.
		agent(1, 1);
		LineSeg3D e = new LineSeg3D(p(0, 1), p(0, 2)), apart = new LineSeg3D(p(30, 1), p(30, 2));
		// exit joins A to nothing on A's west wall; none joins no room and lies at x = 30, away
		// from every room.
		EgressDoor exit = new EgressDoor("Exit", false, a, null, e, e, new Point3d[0]), none = new EgressDoor("None", false, null, null, apart, apart, new Point3d[0]);
		md.floors.getActive().add(exit);
		md.floors.getActive().add(none);
		// With true the result is the door without rooms and the occupant outside all rooms.
		assertEquals(List.of(none, out), SelectInvalidObjs.invalid(md, true));
		// With false the result is the two overlapping rooms and the two crowded occupants.
		assertEquals(List.of(a, b, x, y), SelectInvalidObjs.invalid(md, false));
		// B conflicts through its overlap with A even though A is not in the given list; C
		// conflicts with nothing.
		assertEquals(List.of(b), SelectConflictingComps.conflicting(md, List.of(b, c)));
	}

	@Test
	public void otherOccupantsAreTestedAtTheirOwnHeading()
	{
		OccProfile prof = md.profiles.flatten(OccProfile.class).iterator().next();
		// Gives the shared profile a vehicle shape, keeping the default diameter and height.
		prof.setProperty(OccProfile.PROP_SHAPE, new OccProfile.OccShape(new VehicleShape(), OccProfile.PROP_DIAMETER.defVal, null, OccProfile.PROP_HEIGHT.defVal, 0.7));
		agent(0, 0).setOrient(Math.PI / 2); // 0.9 m wide across x with its margin, 1.3 m along y
		OccProfile.OccShape shape = prof.getProperty(OccProfile.PROP_SHAPE);
		// The probe keeps heading π/2 with margin 0.3; moving it from 1 m to 0.85 m along x turns
		// no hit into one hit.
		assertTrue(md.agentOverlapDetector.detectOverlap(shape, p(1, 0), 0.3, Math.PI / 2, true).isEmpty());
		assertEquals(1, md.agentOverlapDetector.detectOverlap(shape, p(0.85, 0), 0.3, Math.PI / 2, true).size());
	}

	@Test
	public void gapsNarrowerThanTheToleranceAreClosed()
	{
		// Two 2 × 2 squares with a 0.05 m gap between x = 2 and x = 2.05.
		Model m = new Model();
		Plane3d up = new Plane3d(new Vector3d(0, 0, 1), new Point3d());
		m.addPolygonFace(0, up, p(0, 0), p(2, 0), p(2, 2), p(0, 2));
		m.addPolygonFace(0, up, p(2.05, 0), p(4, 0), p(4, 2), p(2.05, 2));
		// A tolerance of 0.01, below the 0.05 gap, returns the very same model.
		assertSame(m, CloseGapsAction.closeGaps(m, 0.01));
		// A tolerance of 0.1 bridges the gap, so the point inside the gap becomes walkable.
		Model closed = CloseGapsAction.closeGaps(m, 0.1);
		EgressRoom r = new EgressRoom("R", closed);
		assertTrue(r.isWalkable(p(2.02, 1)) && r.isWalkable(p(1, 1)) && r.isWalkable(p(3, 1)));
		// The fill stays within the squares' y extent and doesn't reach above y = 2.
		assertFalse(r.isWalkable(p(2.02, 2.5)));
	}

	@Test
	public void closeGapsFillsBetweenTheSelectedRoomsAndCleanUpStraightensTheWalls() throws Exception
	{
		// a 5 x 4 room drawn with a notch cut into its north wall, and a room 0.1 m east of it
		PlanarGeomBuilder add = new PlanarGeomBuilder(md, new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, (t, x, d, o) -> o[0]));
		// The first room spans 0..5 × 0..4.
		add.pointPicked(null, new UnitPoint3D(0, 0, 0, Geometry.LENGTH_UNIT));
		add.pointPicked(null, new UnitPoint3D(5, 4, 0, Geometry.LENGTH_UNIT));
		PlanarGeomBuilder sub = new PlanarGeomBuilder(md, new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.SUBTRACT, (t, x, d, o) -> o[0]));
		// The notch spans x 2..2.1 from y = 3.98 upward, cutting only 0.02 m into the north wall.
		sub.pointPicked(null, new UnitPoint3D(2, 3.98, 0, Geometry.LENGTH_UNIT));
		sub.pointPicked(null, new UnitPoint3D(2.1, 5, 0, Geometry.LENGTH_UNIT));
		// B starts 0.1 m east of A's east wall at x = 5.
		EgressRoom a = md.floors.flatten(EgressRoom.class).iterator().next(), b = room("B", 5.1, 0, 7, 4);
		onEDT(() -> md.selection.set(List.of(a, b)));
		// The hook opens a modal input dialog, so it runs on its own thread while this thread
		// answers the dialog.
		Thread t = new Thread(() -> CloseGapsAction.UI_HOOK.actionPerformed(null));
		t.start();
		// Polls for up to 200 × 50 ms = 10 s, entering 0.2 in the "Close Gaps" dialog each time it
		// is showing.
		for (int i = 0; i < 200 && t.isAlive(); i++)
		{
			Thread.sleep(50);
			onEDT(() -> List.of(Window.getWindows()).stream().filter(w -> w.isShowing() && w instanceof JDialog && "Close Gaps".equals(((JDialog) w).getTitle())).findFirst()
							.ifPresent(w -> {
								// The dialog's option pane is the first child of its content pane.
								JOptionPane op = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
								op.setInputValue("0.2");
								op.setValue(JOptionPane.OK_OPTION);
							}));
		}
		t.join(1000);
		// The gap fill goes into A, not B, and the 0.02 m notch is closed.
		assertTrue(a.isWalkable(p(5.05, 2)) && a.isWalkable(p(2.05, 3.99)) && !b.isWalkable(p(5.05, 2)));
		press(CleanupRooms.UI_HOOK, a);
		// After cleanup A is a plain rectangle with four edges.
		assertEquals(4, a.getModel().getEdges().size());
	}

	@Test
	public void viewsSaveShowAndCaptureTheCamera() throws Exception
	{
		room("R", 0, 0, 10, 10);
		CameraRecord[] cam = new CameraRecord[1];
		onEDT(() -> {
			// Looks straight down from z = 50 at (2, 3).
			s_app.getModelView().setCamera(new CameraRecord(new Point3d(2, 3, 50), new Point3d(2, 3, 0), new Vector3d(0, 1, 0)));
			// Reads back the camera the view actually holds, which the later checks compare
			// against.
			cam[0] = s_app.getModelView().getCamera();
		});
		// No selection; the new view is left selected.
		press(NewViewFromCamera.MENU_HOOK);
		IViewObj v = md.selection.getSelected(IViewObj.class).iterator().next();
		assertEquals(List.of(v), WriteViews.getViews(md));
		onEDT(() -> s_app.getModelView().setCamera(new CameraRecord(new Point3d(7, 7, 20), new Point3d(7, 7, 0), new Vector3d(0, 1, 0))));
		// Showing the view puts its saved target back into the view.
		press(ShowView.CONTEXT_HOOK, v);
		onEDT(() -> assertEquals(cam[0].target, s_app.getModelView().getCamera().target));
		onEDT(() -> s_app.getModelView().setCamera(new CameraRecord(new Point3d(7, 7, 20), new Point3d(7, 7, 0), new Vector3d(0, 1, 0))));
		// Capturing stores the view's current camera, with target (7, 7, 0), into the view object.
		press(CaptureCamera.CONTEXT_HOOK, v);
		assertEquals(new Point3d(7, 7, 0), v.getCameraState().target);
		Undo.undo(md);
		// Undo restores the view's earlier camera state.
		assertEquals(cam[0].target, v.getCameraState().target);
	}

	@Test
	public void setZMovesRoomsAndOccupants()
	{
		EgressRoom r = room("R", 0, 0, 2, 2);
		EgressAgent a = agent(1, 1);
		// Moves both the room and the occupant to height 3.
		SetZAction.setZ(md, List.of(r, a), 3);
		// The room is walkable at z = 3 only.
		assertTrue(r.isWalkable(new Point3d(1, 1, 3)) && !r.isWalkable(p(1, 1)));
		assertEquals(3, a.getLocation().z, 0);
	}

	@Test
	public void orientOccupantsOnAnEnteredPoint() throws Exception
	{
		room("R", 0, 0, 4, 4);
		EgressAgent a = agent(1, 1);
		press(OrientOnAction.UI_HOOK, a);
		onEDT(() -> {
			// Finds the dialog the hook opened by its title.
			guiDialog dlg = (guiDialog) List.of(Window.getWindows()).stream().filter(w -> w.isShowing() && w instanceof guiDialog && "Choose Target Point".equals(((guiDialog) w).getTitle())).findFirst().get();
			List<MerlinUDF> xy = new ArrayList<>();
			// Fields are collected depth-first in component order; the first is x and the second
			// is y.
			fields(dlg.getDialogPane(), xy);
			// Target (1, 3) lies straight along +y from the occupant at (1, 1), so atan2(2, 0)
			// gives π/2.
			xy.get(0).setValue(new UnitDouble(1, SI.METER));
			xy.get(1).setValue(new UnitDouble(3, SI.METER));
			// Button 1 accepts the entered point.
			dlg.getButton(1).doClick();
		});
		assertEquals(Math.PI / 2, a.getAngle().getValue(SI.RADIAN), 1e-9);
		Undo.undo(md);
		// Undo restores the default angle of 0.
		assertEquals(0, a.getAngle().getValue(SI.RADIAN), 1e-9);
	}

	@Test
	public void groupsAreRenamedSortedAndRefilled() throws Exception
	{
		// A lower-case "b" and an upper-case "A" show that the sort ignores case.
		EgressRoom b = room("b", 0, 0, 1, 1), a = room("A", 2, 0, 3, 1);
		Floor f = md.floors.getActive();
		Composite<?> g = NewGroup.newGroup(md, f);
		// Surrounding blanks are trimmed from the new name.
		RenameAction.rename(md, g, " Lobby ");
		assertEquals("Lobby", g.getName());
		// Case-insensitive comparison by name orders "A", "b", "Lobby".
		SortAlphaAction.sort(md, "Sort", List.of(f), (x, y) -> String.valueOf(x.getProperty(merlin.data.NamedMerlinObj.NAME)).compareToIgnoreCase(String.valueOf(y.getProperty(merlin.data.NamedMerlinObj.NAME))));
		assertEquals(List.of(a, b, g), new ArrayList<>(f.getMembers()));
		// The group is the only candidate to move A and B into.
		assertEquals(List.of(g), ChangeGroupAction.groups(md, List.of(a, b)));
		ChangeGroupAction.move(md, List.of(a, b), g);
		assertEquals(List.of(a, b), new ArrayList<>(g.getMembers()));
		// Selecting the group's children yields A and B in member order.
		press(SelectChildren.UI_HOOK, g);
		assertEquals(List.of(a, b), new ArrayList<>(md.selection.getSelected(Object.class)));
		Undo.undo(md);
		// The rooms are back on the floor beside the group, in sorted order.
		assertEquals(List.of(a, b, g), new ArrayList<>(f.getMembers()));
	}

	@Test
	public void occupantsAreFoundByRoomProfileAndOverrides() throws Exception
	{
		EgressRoom r = room("R", 0, 0, 2, 2);
		room("S", 5, 0, 7, 2);
		EgressAgent in = agent(1, 1), other = agent(6, 1);
		// Only the occupant standing in R is selected.
		press(SelectOccupants.UI_HOOK, r);
		assertEquals(List.of(in), new ArrayList<>(md.selection.getSelected(Object.class)));
		// An override on other's own profile, which is what marks it as custom.
		other.getProfile().setProperty(OccProfile.PROP_MAXVEL, new ConstantCurve<>(new UnitDouble(0.6, SI.METER.divide(SI.SECOND))));
		press(SelectCustomOccs.UI_HOOK);
		assertEquals(List.of(other), new ArrayList<>(md.selection.getSelected(Object.class)));
		// Both occupants' profiles derive from this parent, so both are selected.
		press(SelectReferencing.UI_HOOK, in.getProfile().getProfParent());
		assertEquals(List.of(in, other), new ArrayList<>(md.selection.getSelected(Object.class)));
	}

	@Test
	public void backgroundImagesAreAddedAndDisabled() throws Exception
	{
		// A 200 × 100 pixel image with 20 gives a 20 × 10 quad, keeping the 2:1 aspect ratio.
		RasterImage ri = AddBGImage.addImage(md, "plan.png", new Image(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB)), 20);
		assertEquals(new Point3d(20, 10, 0), ri.getRasterGeom().toQuad().getBoundingBox(new AABox()).getMax());
		press(EnableAction.UI_DISABLE_HOOK, ri);
		// Once the selected image is disabled, the disable hook turns itself off.
		assertFalse(ri.isEnabled() || EnableAction.UI_DISABLE_HOOK.isEnabled());
		Undo.undo(md);
		assertTrue(ri.isEnabled());
	}
	/**
	 * One source per selected room, created through the action's dialog.
	 */
	@Test
	public void addOccupantSourceAddsOneToEachSelectedRoom() throws Exception
	{
		EgressRoom a = room("A", 0, 0, 2, 2), b = room("B", 2, 0, 4, 2);
		onEDT(() -> md.selection.set(List.of(a, b)));
		// The hook blocks on its dialog, so it runs on its own thread.
		Thread t = new Thread(() -> AddOccupantSourceAction.UI_HOOK.actionPerformed(null));
		t.start();
		// Polls for up to 10 s and clicks button 1 of the dialog, accepting its default values.
		for (int i = 0; i < 200 && t.isAlive(); i++)
		{
			Thread.sleep(50);
			onEDT(() -> List.of(Window.getWindows()).stream().filter(w -> w.isShowing() && w instanceof guiDialog && "Add Occupant Source".equals(((guiDialog) w).getTitle()))
					.findFirst().ifPresent(w -> ((guiDialog) w).getButton(1).doClick()));
		}
		t.join(1000);
		List<OccSourceObj> s = new ArrayList<>(md.occSources.flatten(OccSourceObj.class));
		assertEquals(2, s.size());
		// The sources follow the selection order; the defaults read back as count 10 and rate 1.
		assertTrue(s.get(0).getRoom() == a && s.get(1).getRoom() == b && s.get(1).getCount() == 10 && s.get(1).getRate() == 1);
		Undo.undo(md);
		assertTrue(md.occSources.getMembers().isEmpty());
	}

	@Test
	public void createElevatorServesTheSelectedRooms() throws Exception
	{
		EgressRoom a = room("A", 0, 0, 2, 2), b = room("B", 2, 0, 4, 2);
		// The elevator serves A and B in selection order and is left selected.
		press(CreateElevator.UI_HOOK, a, b);
		Elevator e = md.selection.getSelected(Elevator.class).iterator().next();
		assertEquals(List.of(a, b), e.getLevels());
		Undo.undo(md);
		assertTrue(md.elevators.getMembers().isEmpty());
	}

	@Test
	public void cleanUpRoomsMergesFacesAndSplitsRoomsThatFellApartAsOneUndoStep() throws Exception
	{
		Model m = new Model();
		// Three squares at x 0..2, 2..4 and 10..12; the first two touch, the third stands alone.
		for (double x0 : new double[] { 0, 2, 10 })
			m.addPolygonFace(0, new Plane3d(new Vector3d(0, 0, 1), new Point3d()), p(x0, 0), p(x0 + 2, 0), p(x0 + 2, 2), p(x0, 2));
		EgressRoom r = new EgressRoom("R", m);
		onEDT(() -> md.floors.getActive().add(r));
		// Cleanup merges the touching squares and splits the lone one into a new room.
		press(CleanupRooms.UI_HOOK, r);
		List<EgressRoom> rooms = new ArrayList<>(md.floors.flatten(EgressRoom.class));
		assertEquals(2, rooms.size());
		// big is whichever room contains (1, 1); the other index, 0 XOR 1 or 1 XOR 1, gives small.
		EgressRoom big = rooms.get(rooms.get(0).isWalkable(p(1, 1)) ? 0 : 1), small = rooms.get(rooms.indexOf(big) ^ 1);
		assertTrue(big.isWalkable(p(3, 1)) && small.isWalkable(p(11, 1)) && !big.isWalkable(p(11, 1)));
		// The two touching squares become one face.
		assertEquals(1, big.getModel().getFaces().size());
		Undo.undo(md);
		assertEquals(List.of(r), new ArrayList<>(md.floors.flatten(EgressRoom.class)));
		// One undo brings back the original single room with all three faces.
		assertEquals(3, r.getModel().getFaces().size());
	}

	/** Imported geometry: a 2 x 2 quad at x0 at height z whose face has the material. */
	private ImportedGeom slab(Material mat, double x0, double z) throws Exception
	{
		// A 2 × 2 quad whose face carries the given color and material.
		ImportedGeom g = new ImportedGeom("G", GeomNodeUtil.newNode(new Quad(new Point3d(x0, 0, z), new Point3d(x0 + 2, 0, z), new Point3d(x0 + 2, 2, z),
						new Point3d(x0, 2, z))), new UniformProps(new IPrimProps.Face(Color.GRAY, mat, 0)));
		// Scene geometry is added on the event thread.
		onEDT(() -> md.sceneGeom.add(g));
		return g;
	}

	@Test
	public void importedGeometryIsSelectedByMaterialAndIgnored() throws Exception
	{
		Material brick = new Material("Brick", Color.RED);
		// b has no material and must not be picked.
		ImportedGeom a = slab(brick, 0, 0), b = slab(null, 5, 0), c = slab(brick, 10, 0);
		// Selecting by A's material picks every slab with the same material, in order.
		press(SelectByMaterial.UI_HOOK, a);
		assertEquals(List.of(a, c), new ArrayList<>(md.selection.getSelected(Object.class)));
		press(IgnoreImportedGeom.UI_HOOK, a, c);
		assertTrue(a.isA(ImportType.IGNORED) && c.isA(ImportType.IGNORED) && !b.isA(ImportType.IGNORED));
		// The hook turns itself off once the selection is already ignored.
		assertFalse(IgnoreImportedGeom.UI_HOOK.isEnabled());
		Undo.undo(md);
		assertFalse(a.isA(ImportType.IGNORED) || c.isA(ImportType.IGNORED));
	}

	@Test
	public void aBackgroundQuadSpansTheSelectionAtItsLowestHeight() throws Exception
	{
		// a lies at z = 1 and b at z = 3.
		ImportedGeom a = slab(null, 0, 1), b = slab(null, 10, 3);
		press(AddBackgroundQuad.UI_HOOK, a, b);
		ImportedGeom q = md.sceneGeom.flatten(ImportedGeom.class).iterator().next(); // placed first, under the rest
		assertTrue(q.isA(ImportType.IGNORED));
		// The quad spans both slabs in x and y at the lower height, z = 1.
		assertEquals(new Point3d(0, 0, 1), q.getBounds().getMin());
		assertEquals(new Point3d(12, 2, 1), q.getBounds().getMax());
		Undo.undo(md);
		// Undo removes the quad and leaves the two slabs in order.
		assertEquals(List.of(a, b), new ArrayList<>(md.sceneGeom.flatten(ImportedGeom.class)));
	}

	/**
	 * Walks the component tree depth-first and collects the input fields in visiting order.
	 */
	private static void fields(Container c, List<MerlinUDF> out)
	{
		for (Component k : c.getComponents())
			if (k instanceof MerlinUDF)
				out.add((MerlinUDF) k);
			else if (k instanceof Container)
				fields((Container) k, out);
	}
}
