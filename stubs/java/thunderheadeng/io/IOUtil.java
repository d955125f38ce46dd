// Replacement for the maker's io library type IOUtil: written from its callers.
package thunderheadeng.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public final class IOUtil
{
	private IOUtil()
	{
	}

	/** Creates or truncates the file at path and opens it for UTF-8 text. */
	public static PrintWriter newPrintWriterUTF8(String path) throws IOException
	{
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
	}
}
