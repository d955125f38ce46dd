// Replacement for the maker's Swing widget library type ResourcePaths: written from its callers.
package thunderheadeng.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** An ordered list of folders, given relative to the install folder, to look for files in. */
public class ResourcePaths
{
	private final Application d_app;
	private final List<File> d_dirs = new ArrayList<>();

	public ResourcePaths(Application app, String... dirs)
	{
		d_app = app;
		for (String d : dirs)
			addDir(d);
	}

	public void addDir(String dir)
	{
		d_dirs.add(new File(d_app.getInstallDir(), dir).toPath().normalize().toFile());
	}

	/** The full path of fileName in the first folder holding it, or null when none does. */
	public String get(String fileName)
	{
		for (File d : d_dirs)
		{
			File f = new File(d, fileName);
			if (f.exists())
				return f.getAbsolutePath();
		}
		return null;
	}
}
