package merlin.actions;

import java.util.ArrayList;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressRoom;

/**
 * Model menu and context menu: adds a new elevator, named "Elevator n", serving the selected rooms (one
 * per level), to the model's elevators, as one undo step, and selects it.
 */
public class CreateElevator extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new CreateElevator(), Intl.intl("Create &Elevator,-,Create a new elevator"));

	private CreateElevator()
	{
		SelectionObserver.enableOnSelected(this, EgressRoom.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		create(data);
	}

	public static Elevator create(MerlinData data)
	{
		data.beginWrite();
		try
		{
			Elevator e = new Elevator(Intl.intl("Elevator") + " " + (data.elevators.flatten(Elevator.class).size() + 1),
					new ArrayList<>(data.selection.getDeepSelected(EgressRoom.class)));
			Undo.begin(Intl.intl("Create Elevator"));
			try
			{
				AddObject.add(data, data.elevators, data.elevators.getMembers().size(), e);
			}
			finally
			{
				Undo.end(data);
			}
			data.selection.set(e);
			return e;
		}
		finally
		{
			data.endWrite();
		}
	}
}
