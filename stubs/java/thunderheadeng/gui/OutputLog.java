// Replacement for the maker's Swing widget library type OutputLog: written from its callers.
package thunderheadeng.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Copies everything written to System.out and System.err, from begin until end, into the log file
 * &lt;app&gt;.log beside the user preferences file (overwritten at each begin).
 */
public class OutputLog
{
	private static PrintStream s_out;
	private static PrintStream s_err;
	private static OutputStream s_file;
	private static File s_log;

	public static synchronized void begin(String app)
	{
		if (s_file != null)
			return;
		File log = new File(new File(Application.getPrefsFilename(app)).getParentFile(), app + ".log");
		log.getParentFile().mkdirs();
		try
		{
			s_file = new FileOutputStream(log);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
		s_log = log;
		s_out = System.out;
		s_err = System.err;
		System.setOut(new PrintStream(new Tee(s_out, s_file), true));
		System.setErr(new PrintStream(new Tee(s_err, s_file), true));
	}

	/** The log file of the last begin, or null. */
	public static synchronized File getFile()
	{
		return s_log;
	}

	public static synchronized void end()
	{
		if (s_file == null)
			return;
		System.setOut(s_out);
		System.setErr(s_err);
		try
		{
			s_file.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		s_file = null;
	}

	private static class Tee extends OutputStream
	{
		private final OutputStream d_console;
		private final OutputStream d_file;

		Tee(OutputStream console, OutputStream file)
		{
			d_console = console;
			d_file = file;
		}

		@Override
		public void write(int b) throws IOException
		{
			write(new byte[] {(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			d_console.write(b, off, len);
			synchronized (OutputLog.class)
			{
				if (s_file == d_file)
					d_file.write(b, off, len);
			}
		}

		@Override
		public void flush() throws IOException
		{
			d_console.flush();
		}
	}
}
