// Replacement for the maker's utility library type CancelledException: written from its callers.
package thunderheadeng.util;

/**
 * Thrown to stop an operation the user (or a callback) cancelled.
 */
public class CancelledException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CancelledException()
	{
	}

	public CancelledException(String msg)
	{
		super(msg);
	}
}
