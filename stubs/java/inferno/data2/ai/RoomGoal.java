// Replacement for the simulator's data model type RoomGoal: written from its callers.
package inferno.data2.ai;

import java.util.Collection;

import inferno.data2.ANode;

/**
 * Go to one of the rooms (null: any).
 */
public class RoomGoal implements IGoal
{
	private final Collection<ANode> d_rooms;

	public RoomGoal(Collection<ANode> rooms)
	{
		d_rooms = rooms;
	}

	public Collection<ANode> getRooms()
	{
		return d_rooms;
	}
}
