package merlin.gui;

import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * Value fields in the program's display units.
 */
public class MerlinValueFields
{
	private MerlinValueFields()
	{
	}

	/** A field for a quantity of the unit kind (see UnitSystem) in its display unit. */
	public static ValueField<UnitDouble> udFld(int unitKind)
	{
		return new MerlinUDF(unitKind);
	}

	/** As udFld(unitKind), accepting only values in range. */
	public static ValueField<UnitDouble> udFld(UnitDoubleVR range, int unitKind)
	{
		ValueField<UnitDouble> f = udFld(unitKind);
		f.setFilter(range);
		return f;
	}
}
