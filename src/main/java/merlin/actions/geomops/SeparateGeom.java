package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.EnableAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;

/**
 * Model menu and context menu: splits each selected room into its connected pieces (pieces touching
 * only across a wall become separate rooms, with new names and colours), as one undo step.
 */
public class SeparateGeom extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new SeparateGeom(), Intl.intl("&Separate,-,Split the selected rooms into separate rooms"));

	private SeparateGeom()
	{
		merlin.actions.SelectionObserver.enableOnSelected(this, EgressRoom.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		separate(data, new ArrayList<>(data.selection.getDeepSelected(EgressRoom.class)));
	}

	/** Splits the rooms, as one undo step; the pieces join each room's group after it and are selected. */
	public static List<EgressRoom> separate(MerlinData data, List<EgressRoom> rooms)
	{
		List<Object> undo = new ArrayList<>(rooms);
		for (EgressRoom r : rooms)
			undo.add(data.hierarchy.getParent(r));
		List<EgressRoom> ans = new ArrayList<>();
		EnableAction.edit(data, Intl.intl("Separate"), undo, () -> {
			for (EgressRoom r : rooms)
			{
				List<EgressRoom> parts = r.separate();
				Composite<?> group = (Composite<?>) data.hierarchy.getParent(r);
				for (int i = 1; i < parts.size(); i++)
					group.add(group.indexOf(r) + i, parts.get(i));
				RoomUtil.assignSeparatedProps(parts, data.roomNameGen);
				ans.addAll(parts);
			}
			data.selection.set(ans);
		});
		return ans;
	}
}
