/*
 * Edits a uniform curve with only min and max fields, laid out and checked by ABoundedDistEditor.
 */
package merlin.gui.stat;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.UniformCurve;

/**
 * Edits a uniform distribution: min and max.
 */
@SuppressWarnings("serial")
public class UniformEditor extends ABoundedDistEditor<UniformCurve>
{
	public UniformEditor(int unitKind, UnitDoubleVR range)
	{
		super(UniformCurve.class, unitKind, range, false);
	}

	@Override
	protected UniformCurve saveValue()
	{
		// While either field is empty, the previously held curve is kept instead of being cleared.
		if (!complete())
			return getValue();
		return new UniformCurve(d_min.getValue(), d_max.getValue());
	}

	@Override
	protected void loadValue(UniformCurve c)
	{
		load(c == null ? null : new UnitDouble[] { c.getMin(), c.getMax() });
	}
}
