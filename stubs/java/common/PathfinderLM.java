// Stand-in for the program's licence manager (a licence host that can't be had here): it always
// refuses. Nothing here authorizes; there is no key and no check that can pass.
package common;

import thunderheadeng.util.TeciProps;

public class PathfinderLM
{
	private static final PathfinderLM INSTANCE = new PathfinderLM();

	public static PathfinderLM getInstance()
	{
		return INSTANCE;
	}

	/** Always false: no licence can be started from the preferences. */
	public boolean startFromPrefs(TeciProps prefs, Object licenseDirKey, Object licenseServerKey)
	{
		return false;
	}

	public String getDescription()
	{
		return "No licence was found.";
	}

	/** Always false. */
	public boolean isAuthorized()
	{
		return false;
	}

	public void closeLM()
	{
	}
}
