/*
 * Drives the preferences dialog on the Swing event thread. The first test gives the dialog a
 * defaults supplier and checks that its Default and Current buttons switch the buffer-size field
 * between the default and the current preference. The second test starts the app and opens the
 * dialog through the action's hook on a separate thread. It types a bad value on a tab that is not
 * shown, then presses a button, and expects an error dialog, the dialog still open, the bad tab
 * selected and no preference committed.
 */
package merlin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.EditPreferences;
import merlin.actions.EditorsAppTest;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class EditPreferencesDefaultsTest
{
	/**
	 * A depth-first search that tests each component before its children and returns the first one
	 * of the given type that passes the predicate, or null if there is none.
	 */
	private static <T> T find(Container c, Class<T> type, java.util.function.Predicate<T> test)
	{
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k) && test.test(type.cast(k)))
				return type.cast(k);
			if (k instanceof Container)
			{
				T t = find((Container) k, type, test);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	@Test
	public void loadingTheDefaultsFillsTheBufferSizeFromTheDefaults() throws Exception
	{
		// The field shows the stored value divided by 1024: 4096 * 1024 shows as 4096, and the
		// default 1024 * 1024 shows as 1024.
		MerlinPrefs.set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, 4096L * 1024);
		IPropertySet defaults = new PropertySet();
		defaults.set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, 1024L * 1024);
		SwingUtilities.invokeAndWait(() -> {
			EditPreferencesDlg dlg = new EditPreferencesDlg(null, () -> null, MerlinPrefs::instance, () -> defaults);
			ValueField<Integer> size = find(dlg.getContentPane(), guiIntField.class, f -> true);
			find(dlg.getContentPane(), AbstractButton.class, b -> b.getText().contains("Default")).doClick();
			assertEquals(Integer.valueOf(1024), size.getValue());
			find(dlg.getContentPane(), AbstractButton.class, b -> b.getText().contains("Current")).doClick();
			assertEquals(Integer.valueOf(4096), size.getValue());
			dlg.dispose();
		});
	}

	@Test
	public void aBadValueOnTheTabNotShownIsRefusedAndNothingIsCommitted() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> new MerlinApp(new String[0]));
		boolean annotate = MerlinPrefs.getBoolean(MerlinPrefs.KEY_ANNOTATE);
		// The hook runs on its own thread, and the final join expects it to finish once the dialog
		// is closed.
		Thread t = new Thread(() -> EditPreferences.UI_HOOK.actionPerformed(null));
		t.start();
		EditPreferencesDlg dlg = (EditPreferencesDlg) EditorsAppTest.await(w -> w instanceof EditPreferencesDlg);
		JTabbedPane tabs = find(dlg.getContentPane(), JTabbedPane.class, x -> true);
		SwingUtilities.invokeAndWait(() -> {
			find(dlg.getContentPane(), guiIntField.class, f -> true).setText("abc"); // on the Rendering tab
			tabs.setSelectedIndex(0);
			// A change made on the tab that is shown, whose value is compared afterwards with the
			// saved KEY_ANNOTATE to prove that nothing reached MerlinPrefs.
			find(dlg.getContentPane(), AbstractButton.class, b -> b.getText().contains("Group Names")).doClick();
		});
		// invokeLater leaves the test thread free to wait for the error dialog that this click
		// brings up.
		SwingUtilities.invokeLater(() -> dlg.getButton(1).doClick());
		Window err = EditorsAppTest.await(w -> w instanceof JDialog && "Invalid Entry".equals(((JDialog) w).getTitle()));
		SwingUtilities.invokeAndWait(() -> err.setVisible(false));
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(dlg.isShowing());
			// Validation switched the selection to tab 1, where the bad field is.
			assertEquals(1, tabs.getSelectedIndex());
			assertEquals(annotate, MerlinPrefs.getBoolean(MerlinPrefs.KEY_ANNOTATE));
			// Closing the dialog lets the hook thread end, and the join gives it up to ten seconds
			// to do so.
			dlg.getButton(8).doClick();
		});
		t.join(10000);
		assertFalse(t.isAlive());
	}
}
