// Replacement for the maker's utility library type theTimer: written from its callers.
package thunderheadeng.util;

/**
 * A stopwatch started on construction.
 */
public class theTimer
{
	private final long d_start = System.nanoTime();

	/** Seconds since construction. */
	public double curr()
	{
		return (System.nanoTime() - d_start) * 1e-9;
	}
}
