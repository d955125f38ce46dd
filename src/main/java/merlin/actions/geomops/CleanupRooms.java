package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.EnableAction;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;

/**
 * Context menu: tidies the selected rooms' geometry (RoomUtil.cleanup with every option, whatever the
 * mesh-optimisation preference) and splits rooms that fell apart, as one undo step.
 */
public class CleanupRooms extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new CleanupRooms(), Intl.intl("&Clean Up Rooms,-,Simplify the selected rooms' geometry"));

	private CleanupRooms()
	{
		SelectionObserver.enableOnSelected(this, EgressRoom.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		List<EgressRoom> rooms = new ArrayList<>(data.selection.getDeepSelected(EgressRoom.class));
		List<Object> undo = new ArrayList<>(rooms);
		for (EgressRoom r : rooms)
			undo.add(data.hierarchy.getParent(r));
		EnableAction.edit(data, Intl.intl("Clean Up Rooms"), undo, () -> {
			for (EgressRoom r : rooms)
				r.setModel(RoomUtil.cleanup(r.getModel(), RoomUtil.CLEANUP_ALL, e -> false, true));
			EgressRoom.cleanup(data, rooms);
		});
	}
}
