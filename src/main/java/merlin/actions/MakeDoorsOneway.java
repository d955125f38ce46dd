/*
 * Keeps this context-menu action enabled only while the selection holds at least one door that is
 * not yet one-way. On run it sets ONE_WAY to true on exactly those doors through
 * EnableAction.edit. The constructor registers with SelectionObserver for door selections and
 * calls update once, so the enabled state is right before the first selection event.
 */
package merlin.actions;

import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: makes the selected doors one-way (passable from their first room to their second
 * only), as one undo step.
 */
public class MakeDoorsOneway extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new MakeDoorsOneway(), Intl.intl("Make Doors &One-way,-,Make the selected doors one-way"));

	private MakeDoorsOneway()
	{
		SelectionObserver.add(this, EgressDoor.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(!targets(MerlinApp.getApp().getData()).isEmpty());
	}

	private static List<EgressDoor> targets(MerlinData data)
	{
		// Doors already one-way are filtered out, so a selection made only of one-way doors
		// disables the item.
		return data.selection.getDeepSelected(EgressDoor.class).stream().filter(d -> !(Boolean) d.getProperty(EgressDoor.ONE_WAY)).toList();
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		List<EgressDoor> doors = targets(data);
		EnableAction.edit(data, Intl.intl("Make Doors One-way"), doors, () -> doors.forEach(d -> d.setProperty(EgressDoor.ONE_WAY, true)));
	}
}
