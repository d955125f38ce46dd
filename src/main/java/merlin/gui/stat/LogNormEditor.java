/*
 * Edits a bounded log-normal curve; ABoundedDistEditor lays out and checks its four fields.
 */
package merlin.gui.stat;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.LogNormCurve;

/**
 * Edits a log-normal distribution limited to [min, max]: mean, standard deviation, min and max.
 */
@SuppressWarnings("serial")
public class LogNormEditor extends ABoundedDistEditor<LogNormCurve>
{
	public LogNormEditor(int unitKind, UnitDoubleVR range)
	{
		super(LogNormCurve.class, unitKind, range, true);
	}

	@Override
	protected LogNormCurve saveValue()
	{
		// While any field is empty, the previously held curve is kept, so a half-typed entry does
		// not clear the value.
		if (!complete())
			return getValue();
		return new LogNormCurve(d_min.getValue(), d_max.getValue(), d_mean.getValue(), d_dev.getValue());
	}

	@Override
	protected void loadValue(LogNormCurve c)
	{
		// The order must match fields: min, max, mean, deviation.
		load(c == null ? null : new UnitDouble[] { c.getMin(), c.getMax(), c.getAvg(), c.getStDev() });
	}
}
