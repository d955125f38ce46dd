package merlin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import thunderheadeng.gui.Application;

/**
 * Records each uncaught error: the time, thread and stack trace are appended to crash.log in the
 * program's preferences folder, so the report outlives the session.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	public static final CrashHandler INSTANCE = new CrashHandler();

	private CrashHandler()
	{
	}

	private static File getLogFile()
	{
		return new File(new File(Application.getPrefsFilename("Pathfinder")).getParentFile(), "crash.log");
	}

	@Override
	public synchronized void uncaughtException(Thread t, Throwable e)
	{
		File f = getLogFile();
		f.getParentFile().mkdirs();
		try (PrintWriter w = new PrintWriter(new FileWriter(f, true)))
		{
			w.printf("%s %s, thread %s:%n", new Date(), Version.BASE_TITLE, t.getName());
			e.printStackTrace(w);
		}
		catch (IOException io)
		{
			io.printStackTrace();
		}
	}
}
