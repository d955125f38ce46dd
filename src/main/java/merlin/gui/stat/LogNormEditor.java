package merlin.gui.stat;

import merlin.gui.value.AValEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.LogNormCurve;

/**
 * Edits a log-normal distribution limited to [min, max]: mean, standard deviation, min and max.
 */
@SuppressWarnings("serial")
public class LogNormEditor extends AValEditor<LogNormCurve>
{
	private final NormEditor.Fields d_f;

	public LogNormEditor(int unitKind, UnitDoubleVR range)
	{
		super(LogNormCurve.class);
		d_f = new NormEditor.Fields(this, unitKind, range, true);
		for (var f : d_f.fields())
			registerEd(f);
	}

	@Override
	protected LogNormCurve saveValue()
	{
		if (!d_f.complete())
			return getValue();
		return new LogNormCurve(d_f.d_min.getValue(), d_f.d_max.getValue(), d_f.d_mean.getValue(), d_f.d_dev.getValue());
	}

	@Override
	protected void loadValue(LogNormCurve c)
	{
		d_f.load(c == null ? null : new UnitDouble[] { c.getMin(), c.getMax(), c.getAvg(), c.getStDev() });
	}

	@Override
	public void add(GridBagHelper gbh)
	{
		d_f.add(gbh);
	}

	@Override
	public boolean validateData(boolean showErr, boolean focus)
	{
		return super.validateData(showErr, focus) && d_f.validate(showErr);
	}
}
