package merlin.actions;

import common.PathfinderLM;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.AboutDlg;

/**
 * Help &gt; About: shows the about dialog (version, licence description, memory). The renderer stand-in
 * has no OpenGL surface, so the dialog gets no OpenGL information.
 */
public class AboutAction extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new AboutAction(), Intl.intl("&About...,-,Show the program's version and licence"), UIHook.ON_UI_THREAD);

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		new AboutDlg(app.getMainFrame(), PathfinderLM.getInstance(), () -> null).doModal();
	}
}
