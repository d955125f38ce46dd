package merlin.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.util.TeciProps;

/**
 * The File menu's list of recently used model files, newest first. A model file joins the list when the
 * model takes its name (opened or saved); picking one opens it. The list is kept in the preferences.
 */
public class RecentFilesAction
{
	public static final int MAX = 8;
	private static final String KEY = "merlin.recentFile.";

	private final MerlinData d_data;
	private final List<String> d_files = new ArrayList<>();
	private final JMenu d_menu = new JMenu(Intl.intl("Recent Files"));

	public RecentFilesAction(MerlinData data)
	{
		d_data = data;
		data.getEvents().addObserver(e -> {
			if (d_data.filename != null)
				add(d_data.filename);
		});
		rebuild();
	}

	/** Reads the list from the preferences. */
	public synchronized void init(TeciProps props)
	{
		d_files.clear();
		for (int i = 0; i < MAX && props.getProperty(KEY + i) != null; i++)
			d_files.add(props.getProperty(KEY + i));
		rebuild();
	}

	/** Writes the list to the preferences. */
	public synchronized void store(TeciProps props)
	{
		for (int i = 0; i < MAX; i++)
			if (i < d_files.size())
				props.setProperty(KEY + i, d_files.get(i));
			else
				props.remove(KEY + i);
	}

	/** Puts the file first in the list. */
	public synchronized void add(String path)
	{
		if (!d_files.isEmpty() && d_files.get(0).equals(path))
			return;
		d_files.remove(path);
		d_files.add(0, path);
		while (d_files.size() > MAX)
			d_files.remove(MAX);
		if (SwingUtilities.isEventDispatchThread())
			rebuild();
		else
			SwingUtilities.invokeLater(this::rebuild);
	}

	public synchronized List<String> getFiles()
	{
		return new ArrayList<>(d_files);
	}

	public JMenu getMenu()
	{
		return d_menu;
	}

	private void rebuild()
	{
		List<String> files = getFiles();
		d_menu.removeAll();
		for (int i = 0; i < files.size(); i++)
		{
			String path = files.get(i);
			JMenuItem item = new JMenuItem((i + 1) + " " + new File(path).getName());
			item.setMnemonic('1' + i);
			item.setToolTipText(path);
			item.addActionListener(e -> UIHook.run(d_menu, Intl.intl("Open"), new OpenRecent(path), 0));
			d_menu.add(item);
		}
		d_menu.setEnabled(!files.isEmpty());
	}

	/** Opens one recent file, after offering to save the changes. */
	private static class OpenRecent extends AMerlinOp
	{
		private final String d_path;

		OpenRecent(String path)
		{
			d_path = path;
		}

		@Override
		public void run(MerlinApp app, MerlinData data)
		{
			if (data.ui(() -> app.promptSaveIfModified()))
				Open.open(app, data, d_path);
		}
	}
}
