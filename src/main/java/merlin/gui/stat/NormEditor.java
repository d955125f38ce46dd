/*
 * Edits a bounded normal curve; ABoundedDistEditor lays out and checks its four fields.
 */
package merlin.gui.stat;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.StdNormCurve;

/**
 * Edits a normal distribution limited to [min, max]: mean, standard deviation, min and max.
 */
@SuppressWarnings("serial")
public class NormEditor extends ABoundedDistEditor<StdNormCurve>
{
	public NormEditor(int unitKind, UnitDoubleVR range)
	{
		super(StdNormCurve.class, unitKind, range, true);
	}

	@Override
	protected StdNormCurve saveValue()
	{
		// While any field is empty, the previously held curve is kept, so a half-typed entry does
		// not clear the value.
		if (!complete())
			return getValue();
		return new StdNormCurve(d_min.getValue(), d_max.getValue(), d_mean.getValue(), d_dev.getValue());
	}

	@Override
	protected void loadValue(StdNormCurve c)
	{
		// The order must match fields: min, max, mean, deviation.
		load(c == null ? null : new UnitDouble[] { c.getMin(), c.getMax(), c.getAvg(), c.getStdDev() });
	}
}
