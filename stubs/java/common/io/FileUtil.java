// Replacement for the maker's file library type FileUtil: written from its callers.
package common.io;

import java.io.File;

public final class FileUtil
{
	private FileUtil()
	{
	}

	/** The simulator input file for base name root in dir: dir/root.txt. */
	public static File getInputFn(File dir, String root)
	{
		return new File(dir, root + ".txt");
	}
}
