/*
 * Shows every hidden object that Hide.displayed returns, in one Hide.setVisible call named "Show
 * All". The entry is enabled only while at least one of those objects is hidden.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Edit &gt; Show All (also context menu): shows every hidden object.
 */
public class ShowAll extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new ShowAll(), Intl.intl("Show &All,-,Show all objects"));

	private ShowAll()
	{
		// Registered for all model objects, so a change to any of them re-checks visibility.
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(Hide.displayed(MerlinApp.getApp().getData()).stream().anyMatch(o -> !o.isVisible()));
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Hide.setVisible(data, Intl.intl("Show All"), Hide.displayed(data), true);
	}
}
