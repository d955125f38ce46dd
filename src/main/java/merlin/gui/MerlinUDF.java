package merlin.gui;

import org.jscience.physics.units.Unit;

import merlin.MerlinApp;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitUpdatableComponent;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.units.UnitDouble;

/**
 * A text field for a quantity, shown as a number in its display unit (e.g. "1.5 m"). Typed text is a
 * number, optionally followed by the unit's symbol.
 */
@SuppressWarnings("serial")
public class MerlinUDF extends ValueField<UnitDouble> implements UnitUpdatableComponent
{
	/** The display unit, in an array the format and parse functions share. */
	private final Unit<?>[] d_unit;

	/** A field in the program's display unit of the unit kind (see UnitSystem). */
	public MerlinUDF(int unitKind)
	{
		this(MerlinApp.getApp() != null ? MerlinApp.getApp().getUnitSystem().getUnit(unitKind) : SIUS.getInstance().getUnit(unitKind));
	}

	public MerlinUDF(Unit<?> displayUnit)
	{
		this(new Unit<?>[] { displayUnit });
	}

	private MerlinUDF(Unit<?>[] unit)
	{
		super(v -> (ValueFields.format(v.get(unit[0])) + " " + unit[0]).trim(), s -> new UnitDouble(ValueFields.parse(s, unit[0]), unit[0]));
		d_unit = unit;
		setValue(new UnitDouble(0, unit[0]));
	}

	/** Shows the value in the new unit. */
	@Override
	public void update(Unit<?> unit)
	{
		UnitDouble v = getValue();
		d_unit[0] = unit;
		if (v != null)
			setValue(v);
	}

	@Override
	public Unit<?> getDisplayUnit()
	{
		return d_unit[0];
	}
}
