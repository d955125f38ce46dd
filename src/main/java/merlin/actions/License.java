package merlin.actions;

import common.PathfinderLM;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;

/**
 * Help &gt; License: shows the licence state in the activation dialog (the licence manager stand-in
 * always refuses, so nothing here can authorize).
 */
public class License extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new License(), Intl.intl("&License...,-,Show the licence state and activation"), UIHook.ON_UI_THREAD);

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		new ActivationDlg(app.getMainFrame(), PathfinderLM.getInstance()).doModal();
	}
}
