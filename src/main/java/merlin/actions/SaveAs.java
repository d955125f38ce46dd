package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * File &gt; Save As: writes the model to a file the user picks.
 */
public class SaveAs extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new SaveAs(), Intl.intl("Save &As...,ctrl shift S,Save the model to a new file"));

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Save.saveToFile(app, data, true);
	}
}
