// Replacement for the maker's io library type FilenameManager: written from its callers.
package thunderheadeng.io;

import java.io.File;

public final class FilenameManager
{
	private FilenameManager()
	{
	}

	/** The extension of the path's last name, without the dot; "" when it has none. */
	public static String getExtension(String path)
	{
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
