package merlin.actions;

/**
 * Thrown when the user cancels an operation.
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
