package merlin.actions;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import thunderheadeng.util.AEventRec;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Passes the model's events to an observer (usually an op that sets its enabled state from the
 * selection) when the selection or the model as a whole changed, or objects of the given type were
 * added, removed or changed.
 */
public class SelectionObserver
{
	private SelectionObserver()
	{
	}

	public static void add(IEventObserver obs, Class<?> type)
	{
		MerlinApp.getApp().getData().getEvents().addObserver(e -> {
			if (concerns(e, MerlinSelectionModel.class) || concerns(e, MerlinData.class) || concerns(e, type))
				obs.update(e);
		});
	}

	/** Keeps the op enabled while the selection holds an object of the given type, itself or inside a selected group. */
	public static void enableOnSelected(AMerlinOp op, Class<?> type)
	{
		IEventObserver obs = e -> op.setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(type));
		add(obs, type);
		obs.update(null);
	}

	private static boolean concerns(Events e, Class<?> type)
	{
		return e.getAffectedChannels(type).stream().anyMatch(AEventRec::isModified);
	}
}
