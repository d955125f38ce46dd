/*
 * Walks the door–room graph from the deep-selected components and selects everything reached. A
 * map from each door on the floors to its two room slots is built once. Each component popped from
 * the stack is marked found; a door pushes its rooms, and every door whose rooms include the
 * component is pushed in turn.
 */
package merlin.actions;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Context menu: selects every component reachable from the selected rooms and doors through doors.
 */
public class SelectConnectedComps extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new SelectConnectedComps(), Intl.intl("Select Co&nnected,-,Select the components connected to the selection"));

	private SelectConnectedComps()
	{
		SelectionObserver.add(this, IEgressComp.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		MerlinData data = MerlinApp.getApp().getData();
		setEnabled(!data.selection.isDeepEmpty(EgressRoom.class) || !data.selection.isDeepEmpty(EgressDoor.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Set<IEgressComp> found = new LinkedIdentityHashSet<>();
		Deque<IEgressComp> todo = new ArrayDeque<>(data.selection.getDeepSelected(IEgressComp.class));
		Map<EgressDoor, List<EgressRoom>> doors = new LinkedHashMap<>();
		for (EgressDoor d : data.floors.flatten(EgressDoor.class))
			doors.put(d, Arrays.asList(d.getRooms()));
		while (!todo.isEmpty())
		{
			IEgressComp c = todo.pop();
			// add returns false for a component already found, which stops the walk from looping
			// around room–door cycles.
			if (!found.add(c))
				continue;
			if (c instanceof EgressDoor)
				for (EgressRoom r : doors.get(c))
					if (r != null)
						todo.push(r);
			// Scanning every door for each found component finds a room's doors without a
			// room-to-door index, at a cost of doors × components.
			doors.forEach((d, rooms) -> {
				if (rooms.contains(c))
					todo.push(d);
			});
		}
		// The set keeps the order components were reached and compares them by identity.
		data.selection.set(found);
	}
}
