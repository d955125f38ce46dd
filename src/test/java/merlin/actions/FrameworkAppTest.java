package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;
import merlin.gui.scripting.ScriptDlg;
import thunderheadeng.gui.Application;

/**
 * Runs the framework's jobs in the running program. Its start is left as it is: the licence check
 * shows the activation dialog (refusing) and waits there while these tests run on the event thread.
 */
public class FrameworkAppTest
{
	private static MerlinApp s_app;

	@BeforeClass
	public static void start() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> s_app = new MerlinApp(new String[0]));
	}

	private static void onEDT(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
		SwingUtilities.invokeAndWait(() -> {}); // hook states follow through invokeLater
	}

	private static void press(Action a) throws Exception
	{
		onEDT(() -> a.actionPerformed(new ActionEvent(s_app.getMainFrame(), ActionEvent.ACTION_PERFORMED, null)));
	}

	@Test
	public void undoAndRedoAnAddedScriptFromTheEditMenu() throws Exception
	{
		MerlinData md = s_app.getData();
		ScriptObj[] s = new ScriptObj[1];
		onEDT(() -> s[0] = ScriptDlg.addScript(md, "S"));
		JMenuItem undo = Undo.UI_HOOK_UNDO.getMenuItem();
		assertTrue(undo.isEnabled());
		assertEquals("Undo New Custom Script", undo.getText());
		assertEquals(KeyStroke.getKeyStroke("ctrl Z"), undo.getAccelerator());

		press(Undo.UI_HOOK_UNDO);
		assertFalse(md.customScripts.getMembers().contains(s[0]));
		assertFalse(Undo.UI_HOOK_UNDO.isEnabled());
		press(Undo.UI_HOOK_REDO);
		assertTrue(md.customScripts.getMembers().contains(s[0]));
	}

	private static JButton button(Container c, String text)
	{
		for (Component k : c.getComponents())
		{
			JButton b = k instanceof JButton && text.equals(((JButton) k).getText()) ? (JButton) k
							: k instanceof Container ? button((Container) k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	@Test
	public void deleteInTheScriptManagerRemovesTheSelectedScriptAsOneUndoStep() throws Exception
	{
		MerlinData md = s_app.getData();
		onEDT(() -> {
			ScriptObj b = ScriptDlg.addScript(md, "B");
			List<Object> all = new ArrayList<>(md.customScripts.getMembers());
			ScriptDlg dlg = new ScriptDlg(s_app.getMainFrame(), s_app.getUnitSystem());
			dlg.init(md, () -> new ArrayList<>(md.customScripts.getMembers()), b);
			button(dlg.getDialogPane(), "Delete").doClick();
			assertEquals(all.subList(0, all.size() - 1), new ArrayList<>(md.customScripts.getMembers()));
			assertSame(dlg.getList().getItem(0), dlg.getList().getItem(dlg.getList().getSelectedIx()));
			Undo.undo(md);
			assertEquals(all, new ArrayList<>(md.customScripts.getMembers()));
			dlg.dispose();
		});
	}

	@Test
	public void contextHooksFollowTheSelection() throws Exception
	{
		MerlinData md = s_app.getData();
		onEDT(() -> md.selection.set(md.profiles));
		assertTrue(NewObject.UI_HOOK_PROFILE.isEnabled());
		assertTrue(NewObject.UI_HOOK_PROFILE.getMenuItem().isEnabled());
		onEDT(() -> md.selection.clear());
		assertFalse(NewObject.UI_HOOK_PROFILE.isEnabled());
	}

	@Test
	public void anErrorInAnOpIsRecordedInTheCrashLog() throws Exception
	{
		File log = new File(new File(Application.getPrefsFilename("Pathfinder")).getParentFile(), "crash.log");
		int before = (int) log.length();
		onEDT(() -> UIHook.run(null, "crashing op", new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData data)
			{
				throw new IllegalStateException("test crash");
			}
		}, 0));
		byte[] b = Files.readAllBytes(log.toPath());
		String added = new String(b, before, b.length - before);
		assertTrue(added.contains("crashing op") && added.contains("test crash"));
	}

	@Test
	public void badSizeArgumentIsReportedUnusedAndTheStartGoesOn() throws Exception
	{
		onEDT(() -> {
			assertNull(s_app.procArgs(new String[] { "-sz800", "-sz640x480" }));
			assertEquals(640, s_app.getActiveFrame().getWidth());
		});
	}
}
