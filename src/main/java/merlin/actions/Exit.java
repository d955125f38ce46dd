package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * File &gt; Exit: quits the program the way closing the main window does.
 */
public class Exit extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new Exit(), Intl.intl("E&xit,-,Quit the program"), UIHook.IN_CALLER);

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		app.quit(true);
	}
}
