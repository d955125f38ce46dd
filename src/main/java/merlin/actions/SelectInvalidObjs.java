package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;

/**
 * Context menu: selects the objects with critical errors (rooms without area or overlapping
 * themselves, doors joining no room or a room to itself (an exit door joins one), occupants standing in no room), or with moderate ones
 * (occupants overlapping other occupants, rooms overlapping other rooms).
 */
public class SelectInvalidObjs extends AMerlinOp
{
	public static final UIHook CRITICAL_HOOK = new UIHook(new SelectInvalidObjs(true), Intl.intl("Select Invalid (&Critical),-,Select the objects with critical errors"));
	public static final UIHook MODERATE_HOOK = new UIHook(new SelectInvalidObjs(false), Intl.intl("Select Invalid (&Moderate),-,Select the objects with moderate errors"));

	private final boolean d_critical;

	private SelectInvalidObjs(boolean critical)
	{
		d_critical = critical;
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		data.beginRead();
		try
		{
			data.selection.set(invalid(data, d_critical));
		}
		finally
		{
			data.endRead();
		}
	}

	public static List<Object> invalid(MerlinData data, boolean critical)
	{
		List<Object> ans = new ArrayList<>();
		List<EgressRoom> rooms = new ArrayList<>(data.floors.flatten(EgressRoom.class));
		if (!critical)
		{
			ans.addAll(SelectConflictingComps.conflicting(data, rooms));
			data.agentOverlapDetector.updateDirty();
		}
		for (EgressRoom r : rooms)
			if (critical && (r.getModel().getFaces().isEmpty() || RoomUtil.overlapsSelf(r.getModel())))
				ans.add(r);
		if (critical)
			for (EgressDoor d : data.floors.flatten(EgressDoor.class))
			{
				EgressRoom[] r = d.getRooms();
				if (r[0] == r[1])
					ans.add(d);
			}
		for (EgressAgent a : data.agents.flatten(EgressAgent.class))
			if (critical ? rooms.stream().noneMatch(r -> r.isWalkable(a.getLocation())) : !data.agentOverlapDetector.detectOverlap(a).isEmpty())
				ans.add(a);
		return ans;
	}
}
