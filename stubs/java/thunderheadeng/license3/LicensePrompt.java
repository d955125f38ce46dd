// Stand-in for the maker's licence-renewal prompt (a licence host that can't be had here).
package thunderheadeng.license3;

import common.PathfinderLM;

import java.awt.Window;

public final class LicensePrompt
{
	private LicensePrompt()
	{
	}

	/**
	 * Would warn when the licence ends within days. The stand-in licence is never authorized and
	 * has no end date, so there is never anything to prompt.
	 */
	public static void checkRenewPrompt(Window owner, PathfinderLM lm, String product, String url, Object arg4,
			Object licenseAction, int days, Object arg8)
	{
	}
}
