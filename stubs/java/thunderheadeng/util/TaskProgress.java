// Replacement for the maker's utility library type TaskProgress: written from its callers.
package thunderheadeng.util;

import java.util.concurrent.CancellationException;

/**
 * Progress of a long task, shared between the worker (which sets it and calls check) and a
 * monitor (which shows it and may cancel).
 */
public class TaskProgress
{
	private String d_message = "";
	private int d_progress;
	private int d_max;
	private boolean d_indeterminate;
	private volatile boolean d_cancelled;

	/** Back to 0 of 0; clears a cancel. */
	public synchronized void reset()
	{
		reset(0);
	}

	/** Back to 0 of max; clears a cancel. */
	public synchronized void reset(int max)
	{
		d_max = max;
		d_progress = 0;
		d_cancelled = false;
	}

	public synchronized void setIndeterminate(boolean b)
	{
		d_indeterminate = b;
	}

	public synchronized boolean isIndeterminate()
	{
		return d_indeterminate;
	}

	public synchronized void setProgress(int p)
	{
		d_progress = p;
	}

	public synchronized int getProgress()
	{
		return d_progress;
	}

	public synchronized int getMax()
	{
		return d_max;
	}

	public synchronized void setMessage(String msg)
	{
		d_message = msg;
	}

	public synchronized String getMessage()
	{
		return d_message;
	}

	public void cancel()
	{
		d_cancelled = true;
	}

	public boolean isCancelled()
	{
		return d_cancelled;
	}

	/** Throws once the task has been cancelled. */
	public void check() throws CancellationException
	{
		if (d_cancelled)
			throw new CancellationException();
	}
}
