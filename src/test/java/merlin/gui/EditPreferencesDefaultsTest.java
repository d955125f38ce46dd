package merlin.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import merlin.MerlinPrefs;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class EditPreferencesDefaultsTest
{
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
}
