package merlin.gui;

import merlin.MerlinApp;
import merlin.actions.UnitsAction;
import merlin.unitsystem.UnitUpdatableComponent;

import thunderheadeng.util.AEventRec;

/**
 * Tells registered components when the model's unit system changes, so they show their values again.
 */
public class UnitUpdator
{
	private UnitUpdator()
	{
	}

	/** After every unit system change of the program's model, comp is updated to its display unit. */
	public static void addComp(UnitUpdatableComponent comp)
	{
		MerlinApp app = MerlinApp.getApp();
		if (app != null)
			app.getData().getEvents().addObserver(e -> {
				if (e.getAffectedChannels(merlin.data.MerlinData.class).stream().map(AEventRec::getKeys).anyMatch(k -> k.contains(UnitsAction.UNITS_CHANGED)))
					comp.update(comp.getDisplayUnit());
			});
	}
}
