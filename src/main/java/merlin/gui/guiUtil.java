package merlin.gui;

import java.awt.FontMetrics;
import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;

/**
 * The program's small GUI helpers: icons, file choosers that remember their folder, combo boxes of
 * labelled values, preference loading and text formatting.
 */
public class guiUtil
{
	private guiUtil()
	{
	}

	/** The icon /merlin/icons/name, or null when there is none. */
	public static Icon loadMerlinIcon(String name)
	{
		URL u = guiUtil.class.getResource("/merlin/icons/" + name);
		return u == null ? null : new ImageIcon(u);
	}

	/** Adds the actions to the toolbar as toggle buttons of which one at a time is selected. */
	public static void addMEToolbarItems(JToolBar tb, Action... actions)
	{
		ButtonGroup g = new ButtonGroup();
		for (Action a : actions)
		{
			JToggleButton b = new JToggleButton(a);
			b.setHideActionText(a.getValue(Action.SMALL_ICON) != null);
			g.add(b);
			tb.add(b);
		}
	}

	/** Puts the buttons in one button group. */
	public static void group(AbstractButton... buttons)
	{
		ButtonGroup g = new ButtonGroup();
		for (AbstractButton b : buttons)
			g.add(b);
	}

	/** A combo box of two values, shown by their labels. */
	public static <T> guiComboBox<T> newCombo(T v1, String label1, T v2, String label2)
	{
		Map<Object, String> labels = Map.of(v1, label1, v2, label2);
		guiComboBox<T> cb = new guiComboBox<>(List.of(v1, v2));
		cb.setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f)
			{
				return super.getListCellRendererComponent(l, labels.getOrDefault(v, String.valueOf(v)), i, s, f);
			}
		});
		return cb;
	}

	/** Whether the set gives a value for the key (force: the caller reloads every control, e.g. from the defaults). */
	public static boolean canLoadPref(IPropertySet prefs, boolean force, TypedProp<?> key)
	{
		return prefs != null && prefs.get(key) != null;
	}

	public static void loadPref(IPropertySet prefs, boolean force, guiCheckBox cb, TypedProp<Boolean> key)
	{
		if (canLoadPref(prefs, force, key))
			cb.setSelected(prefs.get(key));
	}

	public static void loadPref(IPropertySet prefs, boolean force, guiComboBox<Boolean> cb, TypedProp<Boolean> key)
	{
		if (canLoadPref(prefs, force, key))
			cb.setSelectedItem(prefs.get(key));
	}

	/**
	 * Asks for a file to open, starting in the folder stored under dirPrefKey (a folder or a file in
	 * it). filters alternate extension and description. Stores the chosen file's folder; null on cancel.
	 */
	public static File getOpenFile(MerlinApp app, MerlinData data, TypedProp<String> dirPrefKey, String[] filters)
	{
		return data.ui(() -> {
			JFileChooser fc = chooser(dirPrefKey);
			List<String> all = new ArrayList<>();
			for (int i = 0; i + 1 < filters.length; i += 2)
			{
				fc.addChoosableFileFilter(new FileNameExtensionFilter(filters[i + 1] + " (*." + filters[i] + ")", filters[i]));
				all.add(filters[i]);
			}
			if (all.size() > 1)
				fc.setFileFilter(new FileNameExtensionFilter(Intl.intl("All Supported Files"), all.toArray(new String[0])));
			else if (fc.getChoosableFileFilters().length > 1)
				fc.setFileFilter(fc.getChoosableFileFilters()[1]);
			if (fc.showOpenDialog(app.getActiveFrame()) != JFileChooser.APPROVE_OPTION)
				return null;
			return remember(dirPrefKey, fc.getSelectedFile());
		});
	}

	/**
	 * Asks for a file to save to, offering defaultName in the folder stored under dirPrefKey. Adds
	 * the extension when missing and asks before overwriting. Stores the folder; null on cancel.
	 */
	public static File getSaveFile(MerlinApp app, MerlinData data, TypedProp<String> dirPrefKey, String defaultName, String ext, String filterDesc)
	{
		return data.ui(() -> {
			JFileChooser fc = chooser(dirPrefKey);
			fc.setFileFilter(new FileNameExtensionFilter(filterDesc + " (*." + ext + ")", ext));
			File def = defaultName == null ? null : new File(defaultName);
			if (def != null)
				fc.setSelectedFile(def.getParentFile() != null ? def : new File(fc.getCurrentDirectory(), defaultName));
			while (fc.showSaveDialog(app.getActiveFrame()) == JFileChooser.APPROVE_OPTION)
			{
				File f = fc.getSelectedFile();
				if (!f.getName().toLowerCase().endsWith("." + ext.toLowerCase()))
					f = new File(f.getPath() + "." + ext);
				if (!f.exists() || JOptionPane.showConfirmDialog(app.getActiveFrame(), String.format(Intl.intl("%s already exists. Replace it?"), f.getName()),
								Intl.intl("Confirm Save As"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					return remember(dirPrefKey, f);
			}
			return null;
		});
	}

	private static JFileChooser chooser(TypedProp<String> dirPrefKey)
	{
		JFileChooser fc = new guiFileChooser();
		String dir = MerlinPrefs.get(dirPrefKey);
		if (dir != null)
		{
			File d = new File(dir);
			fc.setCurrentDirectory(d.isDirectory() ? d : d.getParentFile());
		}
		return fc;
	}

	private static File remember(TypedProp<String> dirPrefKey, File f)
	{
		MerlinPrefs.set(dirPrefKey, f.getAbsoluteFile().getParent());
		return f;
	}

	/** Shows an error message with the exception's message below it, on the event thread. */
	public static void showError(MerlinApp app, String title, String msg, Exception e)
	{
		e.printStackTrace();
		String text = e.getMessage() == null ? msg : msg + "\n" + e.getMessage();
		app.getData().ui(() -> app.error(title, text));
	}

	/** The value with its unit symbol, to sigDigits significant digits (-1: up to ten). */
	public static String format(UnitDouble v, int sigDigits)
	{
		if (v == null)
			return "";
		double d = v.getValueNoUnit();
		String num = sigDigits > 0 && Double.isFinite(d) ? new BigDecimal(d).round(new MathContext(sigDigits)).stripTrailingZeros().toPlainString()
						: ValueFields.format(d);
		return (num + " " + v.getUnit()).trim();
	}

	/** A non-editable HTML pane; its links fire hyperlink events. */
	public static JEditorPane newHTMLLabel()
	{
		JEditorPane p = new JEditorPane("text/html", "");
		p.setEditable(false);
		p.setOpaque(false);
		return p;
	}

	/** s, cut and ended with "..." so that it is at most maxWidth pixels wide in fm. */
	public static String shorten(String s, int maxWidth, FontMetrics fm)
	{
		if (s == null || fm.stringWidth(s) <= maxWidth)
			return s;
		int n = s.length();
		while (n > 0 && fm.stringWidth(s.substring(0, n) + "...") > maxWidth)
			n--;
		return s.substring(0, n) + "...";
	}

	public static String escapeHTML(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
