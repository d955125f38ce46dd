package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.CheckForUpdatesDlg;

/**
 * Help &gt; Check for Updates: shows whether a newer version is out (or that the update server could not
 * be reached); on OK stores the "check on start" choice.
 */
public class CheckForUpdatesAction extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new CheckForUpdatesAction(), Intl.intl("Check for &Updates...,-,Look for a newer version"), UIHook.ON_UI_THREAD);

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		CheckForUpdatesDlg dlg = new CheckForUpdatesDlg(app.getMainFrame(), MerlinPrefs.getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP));
		if (dlg.doModal() == 1)
			MerlinApp.setPref(MerlinPrefs.CHECK_VERSION_STARTUP, dlg.isCheckOnStart());
	}
}
