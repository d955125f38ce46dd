/*
 * Opens the script dialog over the model's custom scripts; editObject passes a manager of them to
 * a callback that builds, fills and shows the dialog modally.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;
import merlin.gui.scripting.ScriptDlg;

/**
 * Model > Edit Custom Scripts (with -Dex_enable_scripting): the script dialog on the model's custom scripts.
 */
public class EditCustomScripts extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new EditCustomScripts(), Intl.intl("Edit Custom &Scripts...,-,Edit the custom scripts"),
					UIHook.ON_UI_THREAD);

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		// The null object means no script is named for selection; the manager lists the ScriptObj
		// objects under customScripts.
		EditObjects.editObject(app, data, null, ScriptObj.PROP_NAME, data.customScripts, (mgr, sel) -> {
			ScriptDlg dlg = new ScriptDlg(app.getMainFrame(), app.getUnitSystem());
			dlg.init(data, mgr, sel);
			dlg.doModal();
		}, ScriptObj.class);
	}
}
