package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.mv.ModelView;

/**
 * File &gt; New: replaces the model with an empty one, after offering to save the changes.
 */
public class New extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new New(), Intl.intl("&New,ctrl N,Start a new model"));

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		if (!data.ui(() -> app.promptSaveIfModified()))
			return;
		data.beginWrite();
		try
		{
			newModel(app, data);
		}
		finally
		{
			data.endWrite();
		}
	}

	/** Makes data an empty, unmodified and untitled model (the unit system stays); the caller holds the write lock. */
	public static void newModel(MerlinApp app, MerlinData data)
	{
		data.reset();
		data.getEvents().changed(data, MerlinData.MODEL_RESET, MerlinData.MODIFIED_CHANGED, ModelView.EVT_RESET_CAMERAS);
	}
}
