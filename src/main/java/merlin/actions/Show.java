package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Edit &gt; Show (also context menu): shows the selected hidden objects, and the members of selected groups.
 */
public class Show extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new Show(), Intl.intl("&Show,ctrl shift H,Show the selected objects"));

	private Show()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(MerlinApp.getApp().getData().selection.flatten(IMerlinObj.class).stream().anyMatch(o -> !o.isVisible()));
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Hide.setVisible(data, Intl.intl("Show"), data.selection.flatten(IMerlinObj.class), true);
	}
}
