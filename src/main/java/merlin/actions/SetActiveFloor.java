/*
 * Makes the selected floor the active one through EnableAction.edit under the name "Set Active
 * Floor". The entry is enabled only when isSingleExclusive holds for floors and that floor is not
 * already the active one.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: makes the selected floor the active one (where new objects go), as one undo step.
 */
public class SetActiveFloor extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new SetActiveFloor(), Intl.intl("Set &Active Floor,-,Make the selected floor the active floor"));

	private SetActiveFloor()
	{
		SelectionObserver.add(this, Floor.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		MerlinData data = MerlinApp.getApp().getData();
		setEnabled(data.selection.isSingleExclusive(Floor.class) && data.selection.getSelected(Floor.class).iterator().next() != data.floors.getActive());
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Floor f = data.selection.getSelected(Floor.class).stream().findFirst().orElse(null);
		// If no floor is selected by the time run executes, nothing is edited.
		if (f != null)
			EnableAction.edit(data, Intl.intl("Set Active Floor"), data.floors, () -> data.floors.setActive(f));
	}
}
