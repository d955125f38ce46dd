package merlin;

/**
 * Looks up the user-interface text. No translations ship, so the text is returned as given.
 */
public class Intl
{
	public static String intl(String key)
	{
		return key;
	}
}
