/*
 * Drives the running desktop application from JUnit: one shared instance is obtained on the Swing
 * event thread, and each test calls actions, menu items or static helpers, then checks the window
 * tree, undo state, crash log, update check or dialogs. onEDT runs work on the event thread and
 * then waits one more queued turn, and press sends an action event through it. A click that opens
 * a modal dialog does not return until the dialog closes, so those tests click through invokeLater
 * and poll from the test thread with await and awaitDialog. All tests share s_app and its data, so
 * scripts added by one test stay for later ones.
 */
package merlin.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import common.PathfinderLM;
import merlin.MerlinApp;
import merlin.Version;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;
import merlin.gui.AboutDlg;
import merlin.gui.ActivationDlg;
import merlin.gui.CheckForUpdatesDlg;
import merlin.gui.FloorComboBox;
import merlin.gui.scripting.ScriptDlg;
import thunderheadeng.gui.Application;

/**
 * Runs the framework's jobs in the running program. Its start is left as it is: the licence check
 * shows the activation dialog (refusing) and waits there while these tests run on the event thread.
 */
public class FrameworkAppTest
{
	/**
	 * Shared application instance, assigned on the event thread in start and read by every test.
	 */
	private static MerlinApp s_app;

	/**
	 * Runs construction through invokeAndWait so the window is built on the event thread; an
	 * instance already started by another test class in this JVM is reused instead.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		// one program per JVM: the hooks' observers belong to the first one started
		SwingUtilities.invokeAndWait(() -> s_app = MerlinApp.getApp() != null ? MerlinApp.getApp() : new MerlinApp(new String[0]));
	}

	private static void onEDT(Runnable r) throws Exception
	{
		// invokeAndWait returns only after r finishes, and an assertion error thrown inside r
		// comes back wrapped in InvocationTargetException, so the test still fails.
		SwingUtilities.invokeAndWait(r);
		// The event queue is first in, first out, so this empty task runs only after anything r
		// posted before it.
		SwingUtilities.invokeAndWait(() -> {}); // hook states follow through invokeLater
	}

	private static void press(Action a) throws Exception
	{
		// The event's source is the main frame and its command is null; it goes through onEDT so
		// any state the action posts later is settled before the caller reads it.
		onEDT(() -> a.actionPerformed(new ActionEvent(s_app.getMainFrame(), ActionEvent.ACTION_PERFORMED, null)));
	}

	/**
	 * Depth-first walk over the descendants of c, not c itself, in child order, so get(0) on the
	 * result is the first match met. For example, the toolbar is found even when it sits inside
	 * nested panels.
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

	/**
	 * Scans every window of this JVM and keeps the showing activation dialogs, in the order
	 * Window.getWindows gives; the licence test relies on the second entry being the one it
	 * opened.
	 */
	private static List<ActivationDlg> shownActivationDlgs()
	{
		List<ActivationDlg> ans = new ArrayList<>();
		for (Window w : Window.getWindows())
			if (w instanceof ActivationDlg && w.isShowing())
				ans.add((ActivationDlg) w);
		return ans;
	}

	@Test
	public void mainWindowShowsTitleMenusToolbarTreeAndView() throws Exception
	{
		onEDT(() -> {
			JFrame f = s_app.getMainFrame();
			// The title only has to start with the base title, since more text may follow it.
			assertTrue(f.getTitle().startsWith(Version.BASE_TITLE));
			List<String> menus = new ArrayList<>();
			for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++)
				menus.add(f.getJMenuBar().getMenu(i).getText());
			// The menu order is exact; helpItem relies on Help being at index 6 in this list.
			assertEquals(List.of("File", "Edit", "Model", "View", "Simulation", "Results", "Help"), menus);
			JToolBar tb = find(f.getContentPane(), JToolBar.class).get(0);
			// Compares by identity against the shared undo hook, so a toolbar button only passes
			// if it is bound to that very action object.
			assertTrue(find(tb, AbstractButton.class).stream().anyMatch(b -> b.getAction() == Undo.UI_HOOK_UNDO));
			assertEquals(1, find(f.getContentPane(), FloorComboBox.class).size());
			JSplitPane split = find(f.getContentPane(), JSplitPane.class).get(0);
			// The floor selector must sit in the split pane's left side, and the right side must
			// hold some component.
			assertTrue(find((Container) split.getLeftComponent(), FloorComboBox.class).size() == 1 && split.getRightComponent() != null);
		});
	}

	@Test
	public void licenceIsRefusedAtStartAndHelpLicenseShowsTheSameState() throws Exception
	{
		// The activation dialog pumps events while it waits, so this round trip returns and also
		// lets startup events settle before the dialogs are counted.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(1, shownActivationDlgs().size()); // the start waits in the activation dialog
		assertFalse(PathfinderLM.getInstance().isAuthorized());
		// Posted with invokeLater rather than onEDT because the licence hook opens a second modal
		// dialog and would block until it closes.
		SwingUtilities.invokeLater(() -> License.UI_HOOK.actionPerformed(new ActionEvent(s_app.getMainFrame(), 0, null)));
		// Polls up to 100 times 50 ms, about 5 s, for the second dialog to appear.
		for (int i = 0; i < 100 && shownActivationDlgs().size() < 2; i++)
			Thread.sleep(50);
		onEDT(() -> {
			ActivationDlg dlg = shownActivationDlgs().get(1);
			assertTrue(find(dlg.getContentPane(), JLabel.class).get(0).getText().contains(PathfinderLM.getInstance().getDescription()));
			// Pressing the default button closes only the dialog opened here; the count then drops
			// back to 1 and authorisation is unchanged.
			dlg.getRootPane().getDefaultButton().doClick();
		});
		assertEquals(1, shownActivationDlgs().size());
		assertFalse(PathfinderLM.getInstance().isAuthorized());
	}

	/**
	 * Builds an update-check dialog on the event thread, reads its connection and up-to-date
	 * flags, then disposes it; the result is {connected, upToDate}, held in an array because the
	 * lambda cannot assign locals.
	 */
	private static boolean[] checkUpdates() throws Exception
	{
		boolean[] ans = new boolean[2];
		onEDT(() -> {
			CheckForUpdatesDlg dlg = new CheckForUpdatesDlg(s_app.getMainFrame(), true);
			ans[0] = dlg.isConnected();
			ans[1] = dlg.isUpToDate();
			dlg.dispose();
		});
		return ans;
	}

	@Test
	public void updateCheckNamesANewerVersionOrSaysUpToDateOrCannotConnect() throws Exception
	{
		File versions = File.createTempFile("version", ".json");
		versions.deleteOnExit();
		Files.writeString(versions.toPath(), "{\"Pathfinder\": {\"version\": \"2020.1.0101\", \"url\": \"http://x\"}}");
		// Port 0 makes the operating system pick a free port; the socket closes at the end of the
		// block so the child process can bind the same port.
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// Starts a child JVM that runs a single-file stub server with the port and the path of the
		// version file; redirectErrorStream merges its error output into the stream read below.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/updateserver/UpdateServer.java", "" + port, versions.getPath())
						.redirectErrorStream(true).start();
		// These standard proxy properties route the dialog's plain HTTP requests to the stub,
		// whatever host the update check names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		try
		{
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // "Serving ..."
			// With the first file contents the check connects but reports not up to date.
			assertArrayEquals(new boolean[] { true, false }, checkUpdates());
			Files.writeString(versions.toPath(), "{\"Pathfinder\": {\"version\": \"2019.1.0508\"}}");
			// The second check runs against the rewritten file and now reports up to date.
			assertArrayEquals(new boolean[] { true, true }, checkUpdates());
		}
		finally
		{
			// destroy then waitFor makes sure the stub has exited before the final check runs.
			server.destroy();
			server.waitFor();
		}
		// The proxy properties still point at the dead port here, so this check cannot connect;
		// they are cleared only afterwards.
		assertFalse(checkUpdates()[0]);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void undoAndRedoAnAddedScriptFromTheEditMenu() throws Exception
	{
		MerlinData md = s_app.getData();
		ScriptObj[] s = new ScriptObj[1];
		// Adding the script through the script dialog's helper records an undo step named New
		// Custom Script, which the menu text below shows.
		onEDT(() -> s[0] = ScriptDlg.addScript(md, "S"));
		JMenuItem undo = Undo.UI_HOOK_UNDO.getMenuItem();
		assertTrue(undo.isEnabled());
		assertEquals("Undo New Custom Script", undo.getText());
		assertEquals(KeyStroke.getKeyStroke("ctrl Z"), undo.getAccelerator());

		press(Undo.UI_HOOK_UNDO);
		assertFalse(md.customScripts.getMembers().contains(s[0]));
		// Read after press, whose extra event-thread turn lets the hook's enabled state update
		// first.
		assertFalse(Undo.UI_HOOK_UNDO.isEnabled());
		press(Undo.UI_HOOK_REDO);
		assertTrue(md.customScripts.getMembers().contains(s[0]));
	}

	@Test
	public void deleteInTheScriptManagerRemovesTheSelectedScriptAsOneUndoStep() throws Exception
	{
		MerlinData md = s_app.getData();
		onEDT(() -> {
			// B is appended last, so the snapshot below ends with it.
			ScriptObj b = ScriptDlg.addScript(md, "B");
			List<Object> all = new ArrayList<>(md.customScripts.getMembers());
			ScriptDlg dlg = new ScriptDlg(s_app.getMainFrame(), s_app.getUnitSystem());
			// The dialog opens with b selected, and the supplier gives it a fresh copy of the
			// script list each time it asks.
			dlg.init(md, () -> new ArrayList<>(md.customScripts.getMembers()), b);
			// Takes the first button labelled Delete; get throws if there is none, which fails the
			// test.
			find(dlg.getDialogPane(), JButton.class).stream().filter(k -> "Delete".equals(k.getText())).findFirst().get().doClick();
			// Dropping the last element of the snapshot is exactly removing B.
			assertEquals(all.subList(0, all.size() - 1), new ArrayList<>(md.customScripts.getMembers()));
			// After the delete, the selected entry is the first item of the list.
			assertSame(dlg.getList().getItem(0), dlg.getList().getItem(dlg.getList().getSelectedIx()));
			// A single undo brings the whole list back, which shows the delete was recorded as one
			// step.
			Undo.undo(md);
			assertEquals(all, new ArrayList<>(md.customScripts.getMembers()));
			dlg.dispose();
		});
	}

	@Test
	public void contextHooksFollowTheSelection() throws Exception
	{
		MerlinData md = s_app.getData();
		// Selecting the profiles container enables the new-profile hook and its menu item; onEDT's
		// trailing turn lets the hook state update before it is read.
		onEDT(() -> md.selection.set(md.profiles));
		assertTrue(NewObject.UI_HOOK_PROFILE.isEnabled());
		assertTrue(NewObject.UI_HOOK_PROFILE.getMenuItem().isEnabled());
		onEDT(() -> md.selection.clear());
		assertFalse(NewObject.UI_HOOK_PROFILE.isEnabled());
	}

	@Test
	public void anErrorInAnOpIsRecordedInTheCrashLog() throws Exception
	{
		// The crash log sits next to the preferences file.
		File log = new File(new File(Application.getPrefsFilename("Pathfinder")).getParentFile(), "crash.log");
		// Remembers the current length, which is 0 if the log does not exist yet, so only the text
		// written by this test is checked.
		int before = (int) log.length();
		// The op throws at once; UIHook.run has to catch the error and write the op's name and the
		// message to the log.
		onEDT(() -> UIHook.run(null, "crashing op", new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData data)
			{
				throw new IllegalStateException("test crash");
			}
		}, 0));
		byte[] b = Files.readAllBytes(log.toPath());
		// Decodes only the bytes appended after the remembered length, using the platform's
		// default charset.
		String added = new String(b, before, b.length - before);
		assertTrue(added.contains("crashing op") && added.contains("test crash"));
	}

	@Test
	public void badSizeArgumentIsReportedUnusedAndTheStartGoesOn() throws Exception
	{
		onEDT(() -> {
			// procArgs returns null here; the malformed -sz800 does not stop -sz640x480 from
			// taking effect, giving a width of 640.
			assertNull(s_app.procArgs(new String[] { "-sz800", "-sz640x480" }));
			assertEquals(640, s_app.getActiveFrame().getWidth());
		});
	}

	@Test
	public void ctrlAltF7CrashesAWorkerAndTheCrashIsRecorded() throws Exception
	{
		File log = new File(new File(Application.getPrefsFilename("Pathfinder")).getParentFile(), "crash.log");
		int before = (int) log.length();
		JRootPane root = s_app.getMainFrame().getRootPane();
		// Takes the action bound to ctrl alt F7 in the root pane's focused-ancestor input map and
		// runs it as if the keys were pressed; if no binding existed, get would return null and
		// press would throw.
		press(root.getActionMap().get(root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke("ctrl alt F7"))));
		byte[] b = Files.readAllBytes(log.toPath());
		assertTrue(new String(b, before, b.length - before).contains("Worker Crash Test"));
	}

	@Test
	public void helpAboutShowsTheAboutDialogUntilItIsClosed() throws Exception
	{
		// Clicked through invokeLater because the About dialog is modal and the click returns only
		// once it closes.
		AtomicBoolean done = clickLater(helpItem("About..."));
		Dialog dlg = awaitDialog(Version.FULL_NAME);
		assertTrue(dlg instanceof AboutDlg);
		onEDT(() -> ((AboutDlg) dlg).getRootPane().getDefaultButton().doClick());
		// The flag turns true only after the click returns, which shows that closing the dialog
		// ended the menu action.
		await(done::get);
		assertTrue(done.get() && !dlg.isShowing());
	}

	@Test
	public void userManualWithoutThePdfTellsTheUserItCannotBeOpened() throws Exception
	{
		AtomicBoolean done = clickLater(helpItem("User Manual"));
		// Without the manual file, an error message titled Open is shown.
		Dialog msg = awaitDialog("Open");
		assertTrue(find(msg, JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().startsWith("Could not open")));
		// Disposing the message closes it, so the menu click can return.
		onEDT(msg::dispose);
		await(done::get);
		assertTrue(done.get());
	}

	private static JMenuItem helpItem(String text)
	{
		// Index 6 is Help, matching the menu order checked in
		// mainWindowShowsTitleMenusToolbarTreeAndView.
		JMenu help = s_app.getMainFrame().getJMenuBar().getMenu(6);
		// getItem gives null for entries that are not menu items, such as separators, hence the
		// null check.
		for (int i = 0; i < help.getItemCount(); i++)
			if (help.getItem(i) != null && text.equals(help.getItem(i).getText()))
				return help.getItem(i);
		throw new AssertionError("no Help > " + text);
	}

	/** Clicks the item later on the event thread; the flag turns true once the click has returned. */
	private static AtomicBoolean clickLater(JMenuItem item)
	{
		// An atomic flag, because it is written on the event thread and read on the test thread.
		AtomicBoolean done = new AtomicBoolean();
		SwingUtilities.invokeLater(() -> {
			item.doClick(0);
			done.set(true);
		});
		return done;
	}

	private static void await(BooleanSupplier c) throws InterruptedException
	{
		// Polls up to 200 times 50 ms, about 10 s, and returns quietly on timeout, so callers
		// assert on the condition afterwards.
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	private static Dialog awaitDialog(String title) throws InterruptedException
	{
		Dialog[] ans = new Dialog[1];
		// If several showing dialogs have the title, the last one in Window.getWindows order is
		// kept.
		await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
					ans[0] = (Dialog) w;
			return ans[0] != null;
		});
		assertTrue("no dialog " + title, ans[0] != null);
		return ans[0];
	}
}
