/*
 * Selects the occupants already in the selection plus every occupant standing on a walkable spot
 * of any selected room, and keeps the menu entry enabled only while that set is not empty.
 */
package merlin.actions;

import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: selects the occupants standing in the selected rooms or held by the selected groups.
 */
public class SelectOccupants extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new SelectOccupants(), Intl.intl("Select &Occupants,-,Select the occupants in the selected rooms or groups"));

	private SelectOccupants()
	{
		SelectionObserver.add(this, EgressAgent.class);
		// Sets the starting enabled state, since the observer only reacts to later events.
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(!occupants(MerlinApp.getApp().getData()).isEmpty());
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		data.selection.set(occupants(data));
	}

	public static Collection<EgressAgent> occupants(MerlinData data)
	{
		Collection<EgressAgent> ans = data.selection.getDeepSelected(EgressAgent.class);
		// The selected rooms are copied once so every occupant is tested against the same list;
		// with no room selected the scan over all occupants is skipped.
		List<EgressRoom> rooms = List.copyOf(data.selection.getDeepSelected(EgressRoom.class));
		if (!rooms.isEmpty())
			for (EgressAgent a : data.agents.flatten(EgressAgent.class))
				if (rooms.stream().anyMatch(r -> r.isWalkable(a.getLocation())))
					ans.add(a);
		return ans;
	}
}
