/*
 * Tests the File, Edit and Help jobs on the running program, started once for the class. Before
 * each test, model replaces the program's model with a new one holding two 2 m deep rooms, Lobby
 * at x 0 to 2 and Office at x 3 to 5, marked unmodified. Tests press UI hooks through press or
 * call static helpers, then check the model, the title, the menus and files in the temporary
 * folder. Where an action shows a modal message, closeDialogLater is started first so a daemon
 * thread closes the box and keeps its message.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;

/**
 * Runs the File, Edit and Help jobs in the running program. Its start is left as it is: the licence
 * check shows the activation dialog (refusing) and waits there while these tests run on the event thread.
 */
public class FileActionsAppTest
{
	/**
	 * Shared by all tests; its model is replaced before each one.
	 */
	private static MerlinApp s_app;
	private MerlinData d_md;
	/**
	 * Set again by model before each test.
	 */
	private EgressRoom d_lobby, d_office;

	@Rule
	public TemporaryFolder d_tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception
	{
		// The program is built on the event thread and waited for.
		SwingUtilities.invokeAndWait(() -> s_app = new MerlinApp(new String[0]));
	}

	private static void onEDT(Runnable r) throws Exception
	{
		// Assertion failures inside r come back as InvocationTargetException and fail the test.
		SwingUtilities.invokeAndWait(r);
		SwingUtilities.invokeAndWait(() -> {}); // hook states and menus follow through invokeLater
	}

	private static void press(Action a) throws Exception
	{
		// Runs the action on the event thread with the main frame as source and no command string,
		// then waits for queued updates.
		onEDT(() -> a.actionPerformed(new ActionEvent(s_app.getMainFrame(), ActionEvent.ACTION_PERFORMED, null)));
	}

	/**
	 * A room with one upward-facing rectangle at z 0, from x0 to x1 and y 0 to 2.
	 */
	private static EgressRoom room(String name, double x0, double x1)
	{
		Model m = new Model();
		m.addPolygonFace(0, new Plane3d(new Vector3d(0, 0, 1), new Point3d()), new Point3d(x0, 0, 0), new Point3d(x1, 0, 0),
				new Point3d(x1, 2, 0), new Point3d(x0, 2, 0));
		return new EgressRoom(name, m);
	}

	/** The program's model as a new, unmodified model with two rooms. */
	@Before
	public void model() throws Exception
	{
		d_md = s_app.getData();
		onEDT(() -> {
			// The program's model is replaced through New.newModel, then filled with the two
			// rooms.
			New.newModel(s_app, d_md);
			d_lobby = room("Lobby", 0, 2);
			d_office = room("Office", 3, 5);
			d_md.floors.getActive().add(d_lobby);
			d_md.floors.getActive().add(d_office);
			// Cleared last, so adding the rooms does not count as an unsaved change.
			d_md.modified = false;
		});
	}

	@Test
	public void newEmptiesTheModelAndTheTitleSaysUntitled() throws Exception
	{
		// With a file name set, New must clear it.
		d_md.filename = "model.pth";
		press(New.UI_HOOK);
		assertTrue(d_md.floors.flatten(EgressRoom.class).isEmpty());
		// New leaves one empty floor.
		assertEquals(1, d_md.floors.flatten(Floor.class).size());
		assertEquals(null, d_md.filename);
		assertTrue(s_app.getMainFrame().getTitle().endsWith(" - untitled"));
	}

	@Test
	public void saveWritesTheModelAndOpenReadsItBackWithTitleAndRecentFiles() throws Exception
	{
		File f = new File(d_tmp.getRoot(), "house.pth");
		d_md.filename = f.getPath();
		d_md.modified = true;
		// Save writes to the file name, clears modified, retitles the window and puts the file
		// first in Recent Files.
		press(Save.UI_HOOK);
		assertTrue(f.isFile());
		assertFalse(d_md.modified);
		assertTrue(s_app.getMainFrame().getTitle().endsWith("house.pth"));
		JMenu recent = recentFilesMenu();
		assertEquals("1 house.pth", recent.getItem(0).getText());

		onEDT(() -> {
			d_md.floors.getActive().remove(d_lobby);
			d_md.modified = true;
			// Reopening the saved file replaces the changed model, so the removed Lobby comes
			// back.
			assertTrue(Open.open(s_app, d_md, f.getPath()));
		});
		assertEquals(List.of("Lobby", "Office"), d_md.floors.flatten(EgressRoom.class).stream().map(EgressRoom::getName).toList());
		assertFalse(d_md.modified);
		assertEquals(f.getPath(), d_md.filename);
		assertFalse(s_app.getMainFrame().getTitle().contains("*"));
		assertTrue(new File(f.getPath() + ".bak").isFile()); // "Create Backup on Open" is on by default
	}

	@Test
	public void openingAFileThatIsNoModelTellsTheUserAndKeepsTheModel() throws Exception
	{
		File f = d_tmp.newFile("notes.pth");
		Files.writeString(f.toPath(), "not a model");
		// Started before open, since open shows a modal message and would otherwise hold onEDT.
		closeDialogLater("Open Error");
		boolean[] ok = { true };
		onEDT(() -> ok[0] = Open.open(s_app, d_md, f.getPath()));
		// open reports failure and leaves the two rooms and the empty file name in place.
		assertFalse(ok[0]);
		assertEquals(2, d_md.floors.flatten(EgressRoom.class).size());
		assertEquals(null, d_md.filename);
	}

	@Test
	public void screenshotSavesTheViewPanelAsPng() throws Exception
	{
		File f = new File(d_tmp.getRoot(), "shot.png");
		onEDT(() -> {
			try
			{
				// Runnable cannot throw checked exceptions, so any failure is rethrown unchecked.
				Screenshot.write(s_app.getModelView().getMainPanel(), f);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		BufferedImage img = ImageIO.read(f);
		Component panel = s_app.getModelView().getMainPanel(), view = s_app.getModelView().getRenderComp();
		assertEquals(panel.getWidth(), img.getWidth());
		assertEquals(panel.getHeight(), img.getHeight());
		assertTrue(img.getWidth() > 100);
		// a corner of the view, far from the rooms, has the view's background colour
		assertEquals(s_app.getColorManager().background.getRGB(), img.getRGB(view.getX() + view.getWidth() - 3, view.getY() + view.getHeight() - 3));
	}

	@Test
	public void exportObjWritesEachRoomsTriangles() throws Exception
	{
		File f = new File(d_tmp.getRoot(), "m.obj");
		// Written straight from the model, off the event thread.
		ExportObj.export(d_md, f);
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals("o Lobby", lines.get(0));
		assertEquals(List.of("o Lobby", "o Office"), lines.stream().filter(l -> l.startsWith("o ")).toList());
		// Each room's rectangle gives 4 vertices, so 8 in all, and 2 triangles, so 4 faces.
		assertEquals(8, lines.stream().filter(l -> l.startsWith("v ")).count());
		List<String> faces = lines.stream().filter(l -> l.startsWith("f ")).toList();
		assertEquals(4, faces.size());
		// the Office's faces use the Office's vertices (5 to 8), which lie at x 3 to 5
		for (String idx : faces.get(3).substring(2).split(" "))
		{
			int i = Integer.parseInt(idx);
			assertTrue(i >= 5 && i <= 8);
			double x = Double.parseDouble(lines.stream().filter(l -> l.startsWith("v ")).toList().get(i - 1).split(" ")[1]);
			// A tolerance of 1 around 4 accepts x from 3 to 5, the Office's span.
			assertEquals(4, x, 1 + 1e-9);
		}
	}

	/**
	 * The timeout stops the test if a modal box is never closed.
	 */
	@Test(timeout = 60000)
	public void aBackupCopyThatFailsIsToldOnceTheOpenedModelIsReset() throws Exception
	{
		File f = new File(d_tmp.getRoot(), "house.pth");
		d_md.filename = f.getPath();
		press(Save.UI_HOOK);
		// the backup copy can't replace a folder that holds a file
		File bak = new File(f.getPath() + ".bak");
		// Both must succeed for the backup to fail on open.
		assertTrue(bak.mkdir() && new File(bak, "old").createNewFile());
		onEDT(() -> d_md.selection.set(d_lobby));
		// The deletion leaves a step in the undo history.
		press(Delete.UI_HOOK);
		onEDT(() -> {
			d_md.selection.set(d_office);
			// The model reads as unmodified while the deletion stays undoable; the last assertion
			// shows the open emptied that history.
			d_md.modified = false;
		});
		Object[] message = closeDialogLater("Open Error");
		onEDT(() -> recentFilesMenu().getItem(0).doClick()); // File > Recent Files > 1 house.pth, on a worker
		assertTrue(String.valueOf(message[0]).startsWith("Could not create the backup copy: " + bak.getPath()));
		// The saved file held both rooms, so after the open the deleted Lobby is back.
		assertEquals(List.of("Lobby", "Office"), d_md.floors.flatten(EgressRoom.class).stream().map(EgressRoom::getName).toList());
		assertFalse(Undo.UI_HOOK_UNDO.isEnabled());
	}

	@Test
	public void deleteRemovesTheSelectionAsOneUndoStep() throws Exception
	{
		onEDT(() -> d_md.selection.set(d_md.floors));
		// The floors group itself cannot be deleted.
		assertFalse(Delete.UI_HOOK.isEnabled()); // a top-level group stays
		Floor upper = new Floor("Upper");
		onEDT(() -> d_md.floors.add(upper));
		// A second floor is added so the selection holds both floors.
		onEDT(() -> d_md.selection.set(List.of(d_md.floors.getActive(), upper)));
		assertFalse(Delete.UI_HOOK.isEnabled()); // so does the last floor
		onEDT(() -> d_md.selection.set(List.of(d_lobby, d_md.floors.getActive(), d_office)));
		assertTrue(Delete.UI_HOOK.isEnabled());
		press(Delete.UI_HOOK);
		// The active floor goes with its rooms, leaving only the upper floor.
		assertEquals(List.of(upper), List.copyOf(d_md.floors.getMembers()));
		assertTrue(d_md.modified);
		// One undo restores both rooms.
		press(Undo.UI_HOOK_UNDO);
		assertEquals(List.of(d_lobby, d_office), List.copyOf(d_md.floors.flatten(EgressRoom.class)));
	}

	@Test
	public void findSelectsTheObjectsWhoseNameContainsTheText() throws Exception
	{
		// "FFI" finds "Office", so the text matches regardless of case; the match becomes the
		// selection.
		onEDT(() -> assertEquals(List.of(d_office), FindAction.find(d_md, "FFI")));
		assertEquals(List.of(d_office), List.copyOf(d_md.selection.getSelected(Object.class)));
		onEDT(() -> assertTrue(FindAction.find(d_md, "kitchen").isEmpty()));
		// A search with no match returns an empty list and keeps the old selection.
		assertTrue(d_md.selection.isSelected(d_office)); // nothing found leaves the selection
	}

	@Test
	public void hideShowFilterVisibleAndShowAll() throws Exception
	{
		Floor floor = d_md.floors.getActive();
		onEDT(() -> d_md.selection.set(floor));
		// Show is disabled while the selection is visible.
		assertFalse(Show.UI_HOOK.isEnabled());
		press(Hide.UI_HOOK);
		// Hiding the floor hides the rooms in it.
		assertFalse(floor.isVisible() || d_lobby.isVisible() || d_office.isVisible());
		assertTrue(Show.UI_HOOK.isEnabled() && ShowAll.UI_HOOK.isEnabled());
		onEDT(() -> d_md.selection.set(d_lobby));
		// Show on the Lobby reveals it, but not the Office.
		press(Show.UI_HOOK);
		assertTrue(d_lobby.isVisible());
		assertFalse(d_office.isVisible());
		press(ShowAll.UI_HOOK);
		assertTrue(floor.isVisible() && d_office.isVisible());
		// Show All is disabled once everything is visible.
		assertFalse(ShowAll.UI_HOOK.isEnabled());

		press(FilterVisible.UI_HOOK); // only the lobby and the groups holding it stay shown
		assertTrue(d_lobby.isVisible() && floor.isVisible() && d_md.floors.isVisible());
		assertFalse(d_office.isVisible() || d_md.agents.isVisible());
		// One undo makes the Office and the agents visible again.
		press(Undo.UI_HOOK_UNDO);
		assertTrue(d_office.isVisible() && d_md.agents.isVisible());
	}

	@Test
	public void unitButtonsSwitchTheModelAndEveryUnitField() throws Exception
	{
		MerlinUDF[] f = new MerlinUDF[2];
		onEDT(() -> {
			JPanel p = new JPanel();
			// Kind 0 is length and kind 6 occupant diameter in the unit systems.
			p.add(f[0] = new MerlinUDF(0));
			p.add(f[1] = new MerlinUDF(6));
			// The fields sit in a dialog owned by the main frame that is never shown.
			new JDialog(s_app.getMainFrame()).add(p);
			f[0].setValue(new UnitDouble(3, SI.METER));
		});
		press(UnitsAction.ENGLISH_ACTION);
		assertSame(EnglishUS.getInstance(), s_app.getUnitSystem());
		assertEquals(Boolean.TRUE, UnitsAction.ENGLISH_ACTION.getValue(Action.SELECTED_KEY));
		assertEquals(NonSI.FOOT, f[0].getDisplayUnit());
		assertEquals(NonSI.INCH, f[1].getDisplayUnit());
		// Switching units changes only the display: the value still reads 3 m.
		assertEquals(3, f[0].getValue().get(SI.METER), 1e-9);
		assertTrue(f[0].getText().endsWith("ft"));
		press(UnitsAction.SI_ACTION);
		assertSame(SIUS.getInstance(), s_app.getUnitSystem());
		assertEquals(SI.METER, f[0].getDisplayUnit());
		assertEquals(Boolean.FALSE, UnitsAction.ENGLISH_ACTION.getValue(Action.SELECTED_KEY));
	}

	@Test
	public void saveOutputLogCopiesTheCapturedOutput() throws Exception
	{
		// nanoTime makes the marker unique, so only this run's output can match.
		String marker = "output-log-marker " + System.nanoTime();
		System.out.println(marker);
		File f = new File(d_tmp.getRoot(), "out.log");
		// save copies what was printed to standard output into the file.
		SaveOutputLogAction.save(f);
		assertTrue(Files.readString(f.toPath()).contains(marker));
	}

	@Test
	public void quitWithUnsavedChangesAsksToSaveStoresRecentFilesAndCancelKeepsTheProgram() throws Exception
	{
		File f = new File(d_tmp.getRoot(), "kept.pth");
		d_md.filename = f.getPath();
		press(Save.UI_HOOK);
		// The first recent-file entry is removed so that quit must store it again.
		s_app.getPrefs().remove("merlin.recentFile.0");
		d_md.modified = true;
		// quit shows a modal prompt, so it is queued rather than run through onEDT.
		SwingUtilities.invokeLater(() -> s_app.quit(true));
		Dialog prompt = null;
		// Up to 200 passes with a 50 ms sleep after each, about 10 s.
		for (int i = 0; i < 200 && prompt == null; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && "Save Changes".equals(((Dialog) w).getTitle()))
					prompt = (Dialog) w;
		assertTrue(prompt != null);
		// The recent file is stored before the prompt shows.
		assertEquals(f.getPath(), s_app.getPrefs().getProperty("merlin.recentFile.0"));
		Dialog p = prompt;
		// Cancel is found among every button of the prompt by its text.
		onEDT(() -> find(p, AbstractButton.class).stream().filter(b -> "Cancel".equals(b.getText())).findFirst().get().doClick());
		assertFalse(p.isShowing());
		// After Cancel the frame is still displayable and the changes still unsaved.
		assertTrue(s_app.getMainFrame().isDisplayable() && d_md.modified);
	}

	/**
	 * Every descendant of c of the type, in depth-first pre-order; empty when none.
	 */
	private static <T> List<T> find(Container c, Class<T> type)
	{
		List<T> ans = new ArrayList<>();
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k))
				ans.add(type.cast(k));
			if (k instanceof Container)
				ans.addAll(find((Container) k, type));
		}
		return ans;
	}

	private static JMenu recentFilesMenu()
	{
		// Menu 0 of the menu bar is taken as the File menu.
		JMenu file = s_app.getMainFrame().getJMenuBar().getMenu(0);
		for (Component c : file.getMenuComponents())
			if (c instanceof JMenu && ((JMenu) c).getText().equals("Recent Files"))
				return (JMenu) c;
		throw new AssertionError("no Recent Files menu");
	}

	/** Closes the message box with the title once it shows; its message is then in the array returned. */
	private static Object[] closeDialogLater(String title)
	{
		Object[] message = new Object[1];
		// Polls about every 50 ms, up to about 10 s, for a showing dialog with the title.
		Thread t = new Thread(() -> {
			for (int i = 0; i < 200; i++)
			{
				for (Window w : Window.getWindows())
					if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
					{
						// The message is read from the dialog's option pane before the dispose is
						// queued on the event thread.
						find(w, JOptionPane.class).forEach(p -> message[0] = p.getMessage());
						SwingUtilities.invokeLater(w::dispose);
						return;
					}
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait without closing anything.
					return;
				}
			}
		});
		// A daemon thread, so a box that never shows does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		return message;
	}
}
