/*
 * Stays enabled while any selected group has members. On run it replaces the selection by the
 * direct members of every selected group, one level down.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: replaces the selection by the members of the selected groups.
 */
public class SelectChildren extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new SelectChildren(), Intl.intl("Select &Children,-,Select the members of the selected groups"));

	private SelectChildren()
	{
		SelectionObserver.add(this, Composite.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(MerlinApp.getApp().getData().selection.getSelected(Composite.class).stream().anyMatch(c -> !c.isEmpty()));
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		List<Object> ans = new ArrayList<>();
		for (Composite<?> c : data.selection.getSelected(Composite.class))
			ans.addAll(c.getMembers());
		data.selection.set(ans);
	}
}
