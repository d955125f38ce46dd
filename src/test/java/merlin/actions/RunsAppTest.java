/*
 * Drives simulation and results commands in the running Swing program against one shared model
 * built once per class. start builds or reuses the app, builds the model through model(), and runs
 * it once. Later tests then read the files written beside run.pth in a temporary folder. press
 * fires each command's UIHook on the event thread. runAndWait then polls RunInferno.COUNT until no
 * run is active, reads the run window's text and closes it. The test that imports another building
 * rebuilds the shared model and its run in finally, because importObj resets the app's own data,
 * which s_md also is.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static merlin.actions.importgeom.ImportBuildingAppTest.box;
import static merlin.actions.importgeom.ImportBuildingAppTest.flat;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeriesCollection;
import org.jscience.physics.units.SI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import merlin.MerlinApp;
import merlin.actions.importgeom.ImportBuildingAppTest;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import thunderheadeng.units.UnitDouble;

/**
 * Simulation and Results jobs in the running program, on a small model (two rooms, an exit, a stair, two
 * occupants) run by the simulator stand-in from the install folder. The program's start is left as it is
 * (its licence check refuses and waits meanwhile).
 */
public class RunsAppTest
{
	/**
	 * As a class rule, the folder lasts for the whole class, so the outputs of one run stay in
	 * place for every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static MerlinApp s_app;
	private static MerlinData s_md;
	/**
	 * Holds the window text of the run made in start; the first test checks its ending.
	 */
	private static String s_run;

	@BeforeClass
	public static void start() throws Exception
	{
		// Reuses an app already created in this JVM by another test class, otherwise creates one,
		// both on the event thread.
		SwingUtilities.invokeAndWait(() -> s_app = MerlinApp.getApp() != null ? MerlinApp.getApp() : new MerlinApp(new String[0]));
		model();
		// Running once here gives every test the run_*.txt and run_*.csv files without starting
		// its own run.
		s_run = runAndWait(RunInferno.UI_HOOK_RUN);
	}

	private static void model() throws Exception
	{
		// a building as a user gets it: imported and generated, its exit door in the outer wall (one edge); an
		// occupant in each slab, the two a movement group
		s_md = ImportBuildingAppTest.importObj(ImportBuildingAppTest.building() + ImportBuildingAppTest.box("Wall 4", -0.1, 0, 0, 0.1, 1.5, 3)
				+ ImportBuildingAppTest.box("Wall 5", -0.1, 2.5, 0, 0.1, 4, 3) + ImportBuildingAppTest.box("Door 2", -0.05, 1.5, 0, 0.05, 2.5, 2.1));
		ImportBuildingAppTest.generate(s_md);
		SwingUtilities.invokeAndWait(() -> {
			List<EgressRoom> slabs = new ArrayList<>(s_md.floors.flatten(EgressRoom.class, r -> r.getName().startsWith("Slab")));
			CreateGroupsAction.createGroups(s_md, AddOccupants.add(s_md, slabs, 1, -1, s_md.profiles.flatten(OccProfile.class).iterator().next(),
					s_md.behaviors.flatten(Behavior.class).iterator().next(), new Random(1)), 2);
			// Snapshots are every 3 s, which is why the resumed run is expected to start at 3.00
			// s.
			s_md.simParams.dtSnapshot = new UnitDouble(3, SI.SECOND);
			// The run's outputs take their names from this file: run.txt, run_rooms.csv,
			// run_doors.csv, run_summary.txt and run_results.
			s_md.filename = new File(tmp.getRoot(), "run.pth").getPath();
		});
		assertEquals(Map.of(), RunInferno.problems(s_md, true)); // else the run would stop at its error dialog
	}

	@AfterClass
	public static void end() throws Exception
	{
		// Clears the shared model on the event thread after the last test.
		SwingUtilities.invokeAndWait(() -> s_md.reset());
	}

	/** Chooses the hook's item, on the event thread. */
	private static void press(UIHook hook) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> hook.actionPerformed(new ActionEvent(s_app.getMainFrame(), ActionEvent.ACTION_PERFORMED, null)));
	}

	/** Presses the hook, then waits for the runs it started to end; returns the run window's text. */
	private static String runAndWait(UIHook hook) throws Exception
	{
		press(hook);
		// Polls up to 600 times at 50 ms (30 s) and stops early once no run is active. The assert
		// after the loop fails if a run is still going.
		for (int i = 0; i < 600 && RunInferno.COUNT.get() > 0; i++)
			Thread.sleep(50);
		assertEquals(0, RunInferno.COUNT.get());
		String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			JDialog d = (JDialog) window("Simulation: run.txt");
			// The progress bar's string is appended last, so the endsWith checks on the returned
			// text look at it.
			text[0] = find(d, JTextArea.class).getText() + "\n" + find(d, JProgressBar.class).getString();
			d.dispose();
		});
		return text[0];
	}

	private static Window window(String title)
	{
		// Only showing dialogs and frames count, matched by title prefix; the first match in
		// getWindows order is returned.
		for (Window w : Window.getWindows())
			if (w.isShowing() && (w instanceof JDialog && ((JDialog) w).getTitle().startsWith(title) || w instanceof JFrame && ((JFrame) w).getTitle().startsWith(title)))
				return w;
		throw new AssertionError("no window " + title);
	}

	/**
	 * Searches depth first: it returns c itself if it matches, otherwise the first match among its
	 * children, or null when there is none.
	 */
	private static <T> T find(Component c, Class<T> type)
	{
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
			{
				T t = find(k, type);
				if (t != null)
					return t;
			}
		return null;
	}

	private static File out(String suffix)
	{
		// For example, out("_rooms.csv") names run_rooms.csv in the temporary folder, next to
		// run.pth.
		return new File(tmp.getRoot(), "run" + suffix);
	}

	@Test
	public void runWritesTheInputAndTheSimulatorEmptiesTheModel() throws Exception
	{
		String in = Files.readString(out(".txt").toPath());
		// Door 1 (node 1) joins Slab 2 (4) and Slab 1 (5); Door 2 (2), in the outer wall, leads out of Slab 1
		assertTrue(in, in.matches("(?s).*\\[doors]\n0: 1 [\\d.]+ 4 5 - - -\n1: 2 [\\d.]+ 5 - - - -\n.*") && in.contains("exit_door 2 "));
		// The single group, index 0, must list both occupants, 0 and 1, as members.
		assertTrue(in, in.matches("(?s).*\\[groups]\n0: \\{[^\n]*\"members\":\\[0,1].*"));
		List<String> rooms = Files.readAllLines(out("_rooms.csv").toPath());
		// Stair 1 appears in two columns. The first data row, at time 0, has one occupant in each
		// slab, and the last row has every room empty.
		assertEquals("Time (s),Stair 1,Stair 1,Slab 2,Slab 1", rooms.get(0));
		assertEquals("0.0,0,0,1,1", rooms.get(1));
		assertTrue(rooms.get(rooms.size() - 1).endsWith(",0,0,0,0"));
		assertTrue(s_run, s_run.endsWith("all occupants exited"));
	}

	@Test
	public void doorsInOpeningsAndAStairToAnUpperSlabJoinTheirRooms() throws Exception
	{
		// doors standing in openings (BIM's usual doors: the slabs' edges run straight past them), one between
		// the slabs, one in the outer wall; a stair from Slab 2 up to an upper slab; an occupant in every room
		String opening = "IfcFeatureElementSubtraction Opening";
		// Resets the vertex counter so the face indices of this OBJ text start at 1.
		ImportBuildingAppTest.s_verts = 0;
		MerlinData md = ImportBuildingAppTest.importObj(flat("Slab 1", new double[] {0, 0, 4, 4, 0}) + flat("Slab 2", new double[] {4, 0, 8, 4, 0})
				+ box("Wall 1", 3.9, 0, 0, 4.1, 1.5, 3) + box("Wall 2", 3.9, 2.5, 0, 4.1, 4, 3) + box(opening + " 1", 3.9, 1.5, 0, 4.1, 2.5, 2.1)
				+ box("Door 1", 3.95, 1.5, 0, 4.05, 2.5, 2.1) + box("Wall 3", 0, 0, 0, 0.2, 1.5, 3) + box("Wall 4", 0, 2.5, 0, 0.2, 4, 3)
				+ box(opening + " 2", 0, 1.5, 0, 0.2, 2.5, 2.1) + box("Door 2", 0.05, 1.5, 0, 0.15, 2.5, 2.1)
				+ flat("Stair 1", new double[] {5, 4, 6.2, 4.28, 0.17}, new double[] {5, 4.28, 6.2, 4.56, 0.34}, new double[] {5, 4.56, 6.2, 4.84, 0.51},
						new double[] {5, 4.84, 6.2, 5.12, 0.68}, new double[] {5, 5.12, 6.2, 5.4, 0.85})
				+ flat("Slab 3", new double[] {3, 5.4, 8, 8, 1.02}));
		try
		{
			ImportBuildingAppTest.generate(md);
			SwingUtilities.invokeAndWait(() -> {
				AddOccupants.add(md, md.floors.flatten(EgressRoom.class), 1, -1, md.profiles.flatten(OccProfile.class).iterator().next(),
						md.behaviors.flatten(Behavior.class).iterator().next(), new Random(1));
				md.filename = new File(tmp.getRoot(), "run.pth").getPath();
			});
			assertEquals(Map.of(), RunInferno.problems(md, true));
			String run = runAndWait(RunInferno.UI_HOOK_RUN);
			assertTrue(run, run.endsWith("all occupants exited"));
			assertTrue(Files.readString(out("_summary.txt").toPath()).contains("Occupants: 3, exited: 3"));
		}
		finally
		{
			// Rebuilds the shared model and reruns it, since the import above replaced it and the
			// other tests rely on it.
			model();
			s_run = runAndWait(RunInferno.UI_HOOK_RUN);
		}
	}

	@Test
	public void selectInvalidAndSelectConnectedSeeTheGeneratedDoorsRooms() throws Exception
	{
		// The generated model must hold no invalid objects.
		assertTrue(SelectInvalidObjs.invalid(s_md, true).isEmpty());
		EgressRoom slab1 = s_md.floors.flatten(EgressRoom.class, r -> r.getName().equals("Slab 1")).iterator().next();
		SwingUtilities.invokeAndWait(() -> s_md.selection.set(slab1));
		// Starting from Slab 1, the connected set must reach Slab 2 through Door 1 and take in
		// Door 2, but not the stair, which has no door to the slabs.
		press(SelectConnectedComps.UI_HOOK);
		assertEquals(Set.of("Slab 1", "Slab 2", "Door 1", "Door 2"),
				s_md.selection.getSelected(IEgressComp.class).stream().map(IEgressComp::getName).collect(Collectors.toSet()));
	}

	@Test
	public void debugRunShowsPositionsAndResumeContinuesFromTheSnapshot() throws Exception
	{
		String debug = runAndWait(RunInferno.UI_HOOK_DEBUG);
		assertTrue(debug, debug.contains("Occupant1 in Slab 2 at") && debug.contains("Occupant1 in Slab 1 at") && debug.endsWith("all occupants exited"));
		List<String> full = Files.readAllLines(out("_doors.csv").toPath());
		// Deleting the summary first shows that the resumed run writes it again.
		out("_summary.txt").delete();
		String resumed = runAndWait(ResumeInferno.UI_HOOK);
		// The resumed run must start from the 3.00 s snapshot and must not report time 1.00 s, so
		// the earlier steps are not repeated.
		assertTrue(resumed, resumed.startsWith("Resuming run.txt at 3.00 s") && !resumed.contains("time 1.00 s"));
		// Resuming must reproduce the door counts of the uninterrupted debug run line for line.
		assertEquals(full, Files.readAllLines(out("_doors.csv").toPath()));
		assertTrue(out("_summary.txt").exists());
	}

	@Test
	public void roomUsagePlotHoldsOneSeriesPerRoom() throws Exception
	{
		press(TimeHistoryPlots.UI_HOOK_ROOM_USAGE);
		SwingUtilities.invokeAndWait(() -> {
			JFrame f = (JFrame) window("Room Usage");
			XYSeriesCollection c = (XYSeriesCollection) find(f, ChartPanel.class).getChart().getXYPlot().getDataset();
			// the stair and its top tread's room share a name
			assertEquals(List.of("Stair 1", "Stair 1 (2)", "Slab 2", "Slab 1"), List.of(c.getSeriesKey(0), c.getSeriesKey(1), c.getSeriesKey(2), c.getSeriesKey(3)));
			// Series 2 is Slab 2: it holds one occupant at the start and none at the end.
			assertEquals(1, c.getSeries(2).getY(0).intValue());
			assertEquals(0, c.getSeries(2).getY(c.getItemCount(2) - 1).intValue());
			f.dispose();
		});
	}

	@Test
	public void summaryIsShown() throws Exception
	{
		press(ShowFile.SHOW_SUMMARY_HOOK);
		SwingUtilities.invokeAndWait(() -> {
			JDialog d = (JDialog) window("run_summary.txt");
			assertTrue(find(d, JTextArea.class).getText().contains("Occupants: 2, exited: 2"));
			d.dispose();
		});
	}

	@Test
	public void openResultsStartsTheViewerOnTheRunsResults() throws Exception
	{
		press(Behemoth.UI_HOOK);
		String results = out("_results").getPath();
		Optional<ProcessHandle> viewer = Optional.empty();
		// Polls up to 100 times at 50 ms for a child process whose command line holds
		// "ResultsViewer " followed by the results path. The process is destroyed afterwards.
		for (int i = 0; i < 100 && viewer.isEmpty(); i++, Thread.sleep(50))
			viewer = ProcessHandle.current().descendants()
					.filter(p -> p.info().commandLine().orElse("").contains("ResultsViewer " + results)).findFirst();
		assertTrue(viewer.isPresent());
		viewer.get().destroy();
	}
}
