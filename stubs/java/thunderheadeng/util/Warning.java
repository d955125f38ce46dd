// Replacement for the maker's utility library type Warning: written from its callers.
package thunderheadeng.util;

import java.io.Serializable;

/**
 * One warning raised while reading a file: a type (one of the constants below) and a message.
 */
public class Warning implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int GEOMETRY = 0, UNSUPPORTED = 1, OTHER = 2;

	public final int type;
	public final String message;

	public Warning(int type, String message)
	{
		this.type = type;
		this.message = message;
	}

	public static int[] getWarningInfoTypes()
	{
		return new int[] { GEOMETRY, UNSUPPORTED, OTHER };
	}

	public static String[] getWarningInfoDescriptions()
	{
		return new String[] { "Invalid or degenerate geometry", "Unsupported objects skipped", "Other problems" };
	}

	@Override
	public String toString()
	{
		return message;
	}
}
