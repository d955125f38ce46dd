package merlin.actions;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.Action;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;

/**
 * Toolbar SI / English buttons: switch the model's unit system; every unit field on screen then shows its
 * value in the new system's unit of the same kind.
 */
public class UnitsAction extends AMerlinOp
{
	/** Event key sent (source: the model) after the unit system changed. */
	public static final Object UNITS_CHANGED = "UnitsAction.UNITS_CHANGED";

	public static final UIHook SI_ACTION = new UIHook(new UnitsAction(SIUS.getInstance()), Intl.intl("SI,-,Show values in SI units"), UIHook.ON_UI_THREAD);
	public static final UIHook ENGLISH_ACTION = new UIHook(new UnitsAction(EnglishUS.getInstance()), Intl.intl("English,-,Show values in English units"),
					UIHook.ON_UI_THREAD);

	static
	{
		MerlinApp app = MerlinApp.getApp();
		showSelected(app == null ? SIUS.getInstance() : app.getUnitSystem());
	}

	private final UnitSystem d_units;

	private UnitsAction(UnitSystem units)
	{
		d_units = units;
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		setUnitSystem(data, d_units);
	}

	/** Switches the model to the unit system and the unit fields of every window to its units (on the event thread). */
	public static void setUnitSystem(MerlinData data, UnitSystem units)
	{
		UnitSystem old = data.getUnitSystem();
		showSelected(units);
		if (old == units)
			return;
		data.setInitialUnitSystem(units);
		for (Window w : Window.getWindows())
			update(w, old, units);
		data.getEvents().changed(data, UNITS_CHANGED);
	}

	private static void showSelected(UnitSystem units)
	{
		SI_ACTION.putValue(Action.SELECTED_KEY, units == SIUS.getInstance());
		ENGLISH_ACTION.putValue(Action.SELECTED_KEY, units == EnglishUS.getInstance());
	}

	/** A unit field showing the old system's unit of some kind is switched to the new system's unit of that kind. */
	private static void update(Component c, UnitSystem old, UnitSystem units)
	{
		if (c instanceof UnitUpdatableComponent)
		{
			UnitUpdatableComponent u = (UnitUpdatableComponent) c;
			for (int kind = 0; kind < 12; kind++)
				if (old.getUnit(kind).equals(u.getDisplayUnit()))
				{
					u.update(units.getUnit(kind));
					break;
				}
		}
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				update(child, old, units);
	}
}
