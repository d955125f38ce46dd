// Replacement for the maker's utility library type JniTaskProgress: written from its callers.
package thunderheadeng.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Links a TaskProgress to native code through a direct buffer of three native-order ints:
 * [0] progress and [1] maximum, written by native code; [2] cancel flag (1 = cancelled), written
 * here. A daemon thread copies between the buffer and the TaskProgress until finished().
 */
public class JniTaskProgress
{
	private static final int PROGRESS = 0, MAX = 4, CANCEL = 8;

	private final TaskProgress d_prog;
	private final ByteBuffer d_buf = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder());
	private final Thread d_poll;
	private volatile boolean d_done;

	public JniTaskProgress(TaskProgress prog)
	{
		d_prog = prog;
		d_poll = new Thread(() ->
		{
			while (!d_done)
			{
				sync();
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}, "JniTaskProgress");
		d_poll.setDaemon(true);
		d_poll.start();
	}

	public ByteBuffer getBuffer()
	{
		return d_buf;
	}

	/** Stops the copying after a last copy of the native progress. */
	public void finished()
	{
		d_done = true;
		d_poll.interrupt();
		sync();
	}

	private synchronized void sync()
	{
		int max = d_buf.getInt(MAX);
		if (max > 0)
		{
			if (d_prog.getMax() != max && !d_prog.isCancelled())
			{
				d_prog.setIndeterminate(false);
				d_prog.reset(max);
			}
			d_prog.setProgress(d_buf.getInt(PROGRESS));
		}
		d_buf.putInt(CANCEL, d_prog.isCancelled() ? 1 : 0);
	}
}
