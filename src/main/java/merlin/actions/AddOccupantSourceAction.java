package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Context menu: Add Occupant Source. The model has no occupant-source object (nor does the simulator
 * input get one from it), so the item stays disabled.
 */
public class AddOccupantSourceAction extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new AddOccupantSourceAction(), Intl.intl("Add Occupant &Source...,-,Add an occupant source to the selected room"));

	private AddOccupantSourceAction()
	{
		setEnabled(false);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
	}
}
