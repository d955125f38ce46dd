package merlin.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;

/**
 * Context menu: moves each selected occupant to a random free point of the room it stands in, as one
 * undo step. Occupants in no room, or with no free point found, stay.
 */
public class RandomizeOccPositions extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new RandomizeOccPositions(), Intl.intl("Randomi&ze Occupant Positions,-,Put the selected occupants at random positions in their rooms"));

	private RandomizeOccPositions()
	{
		SelectionObserver.enableOnSelected(this, EgressAgent.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		randomize(data, new ArrayList<>(data.selection.getDeepSelected(EgressAgent.class)), new Random());
	}

	public static void randomize(MerlinData data, List<EgressAgent> agents, Random rand)
	{
		List<EgressRoom> rooms = new ArrayList<>(data.floors.flatten(EgressRoom.class));
		EnableAction.edit(data, Intl.intl("Randomize Occupant Positions"), agents, () -> {
			for (EgressAgent a : agents)
			{
				EgressRoom room = rooms.stream().filter(r -> r.isWalkable(a.getLocation())).findFirst().orElse(null);
				if (room == null)
					continue;
				// the occupant's own place is free for it
				data.agentOverlapDetector.remove(a);
				OccLocation loc = AddOccupants.findFree(data, room, a.getProfile(), a.getAngle().getValue(Geometry.ANGLE_UNIT), rand);
				if (loc != null)
					a.setLocation(loc);
				data.agentOverlapDetector.update(a);
			}
		});
	}
}
