package merlin.actions;

import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu Enable / Disable: switches the selected objects that can be disabled (background images,
 * measurement regions) on or off, as one undo step. Also holds the edit step the model actions share.
 */
public class EnableAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_ENABLE_HOOK = new UIHook(new EnableAction(true), Intl.intl("&Enable,-,Enable the selected objects"));
	public static final UIHook UI_DISABLE_HOOK = new UIHook(new EnableAction(false), Intl.intl("&Disable,-,Disable the selected objects"));

	private final boolean d_enable;

	private EnableAction(boolean enable)
	{
		d_enable = enable;
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(!targets(MerlinApp.getApp().getData(), d_enable).isEmpty());
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		setEnabled(data, d_enable);
	}

	/** The selected objects (deep) that support ENABLED and are not in the wanted state. */
	public static List<IMerlinObj> targets(MerlinData data, boolean enable)
	{
		return List.copyOf(data.selection.getDeepSelected(IMerlinObj.class).stream()
						.filter(o -> o.getPropTypes(0).contains(MerlinData.ENABLED) && !Boolean.valueOf(enable).equals(o.getProperty(MerlinData.ENABLED))).toList());
	}

	public static void setEnabled(MerlinData data, boolean enable)
	{
		List<IMerlinObj> objs = targets(data, enable);
		edit(data, enable ? Intl.intl("Enable") : Intl.intl("Disable"), objs, () -> objs.forEach(o -> o.setProperty(MerlinData.ENABLED, enable)));
	}

	/**
	 * Runs change as one undo step under the model's write lock, after recording the state of restore
	 * (an IRestorable, or a collection of them). Nothing happens when restore is an empty collection.
	 */
	public static void edit(MerlinData data, String undoName, Object restore, Runnable change)
	{
		if (restore instanceof Collection && ((Collection<?>) restore).isEmpty())
			return;
		data.beginWrite();
		try
		{
			Undo.begin(undoName);
			try
			{
				Undo.insertUndoEntry_restore(data, restore);
				change.run();
			}
			finally
			{
				Undo.end(data);
			}
		}
		finally
		{
			data.endWrite();
		}
	}
}
