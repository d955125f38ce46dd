// Replacement for the maker's io library type TeciLogging: written from its callers.
package thunderheadeng.io;

import java.io.PrintStream;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public final class TeciLogging
{
	private TeciLogging()
	{
	}

	public static Formatter getDefaultLogFormat()
	{
		return new SimpleFormatter();
	}

	/**
	 * Replaces the handlers of root: records from min below errLevel go to out, records from
	 * errLevel up go to err.
	 */
	public static void initToSplitHandler(Logger root, Level min, Level errLevel, Formatter fmt, PrintStream out, PrintStream err)
	{
		for (Handler h : root.getHandlers())
			root.removeHandler(h);
		root.setLevel(min);
		root.addHandler(handler(out, fmt, min, errLevel));
		root.addHandler(handler(err, fmt, errLevel, Level.OFF));
	}

	private static Handler handler(PrintStream s, Formatter fmt, Level from, Level below)
	{
		StreamHandler h = new StreamHandler(s, fmt)
		{
			@Override
			public synchronized void publish(LogRecord r)
			{
				if (r.getLevel().intValue() < below.intValue())
				{
					super.publish(r);
					flush();
				}
			}
		};
		h.setLevel(from);
		return h;
	}
}
