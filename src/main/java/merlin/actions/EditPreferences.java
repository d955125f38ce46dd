package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.EditPreferencesDlg;

import thunderheadeng.util.TeciProps;

/**
 * File &gt; Preferences: shows the preferences dialog on the program's preferences and, on OK, commits
 * it. The defaults the dialog can load are the preference keys' own defaults. The renderer stand-in
 * has no OpenGL surface, so the dialog gets no OpenGL information.
 */
public class EditPreferences extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new EditPreferences(), Intl.intl("&Preferences...,-,Edit the program's preferences"), UIHook.ON_UI_THREAD);

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		EditPreferencesDlg dlg = new EditPreferencesDlg(app.getMainFrame(), () -> null, MerlinPrefs::instance, TeciProps::new);
		dlg.init(app);
		if (dlg.doModal() == 1)
			dlg.commit(app);
	}
}
