package merlin.gui.stat;

import merlin.Intl;
import merlin.gui.MerlinValueFields;
import merlin.gui.value.AValEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.StdNormCurve;

/**
 * Edits a normal distribution limited to [min, max]: mean, standard deviation, min and max.
 */
@SuppressWarnings("serial")
public class NormEditor extends AValEditor<StdNormCurve>
{
	private final Fields d_f;

	public NormEditor(int unitKind, UnitDoubleVR range)
	{
		super(StdNormCurve.class);
		d_f = new Fields(this, unitKind, range, true);
		for (var f : d_f.fields())
			registerEd(f);
	}

	@Override
	protected StdNormCurve saveValue()
	{
		if (!d_f.complete())
			return getValue();
		return new StdNormCurve(d_f.d_min.getValue(), d_f.d_max.getValue(), d_f.d_mean.getValue(), d_f.d_dev.getValue());
	}

	@Override
	protected void loadValue(StdNormCurve c)
	{
		d_f.load(c == null ? null : new UnitDouble[] { c.getMin(), c.getMax(), c.getAvg(), c.getStdDev() });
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

	/**
	 * The fields of a distribution limited to [min, max], with mean and deviation when it has them, laid out
	 * in the editor; min must not exceed max, nor the mean leave [min, max].
	 */
	static class Fields
	{
		final AValEditor<?> d_ed;
		final ValueField<UnitDouble> d_min, d_max, d_mean, d_dev;

		Fields(AValEditor<?> ed, int unitKind, UnitDoubleVR range, boolean meanDev)
		{
			d_ed = ed;
			d_mean = meanDev ? MerlinValueFields.udFld(range, unitKind) : null;
			d_dev = meanDev ? MerlinValueFields.udFld(UnitDoubleVR.unbounded(), unitKind) : null;
			d_min = MerlinValueFields.udFld(range, unitKind);
			d_max = MerlinValueFields.udFld(range, unitKind);
			GridBagHelper gbh = new GridBagHelper(ed, false);
			add(gbh);
			gbh.finalizeRows();
		}

		void add(GridBagHelper gbh)
		{
			if (d_mean != null)
			{
				gbh.addRow(Intl.intl("Mean:"), d_mean, 1.0);
				gbh.addRow(Intl.intl("Std. Dev.:"), d_dev, 1.0);
			}
			gbh.addRow(Intl.intl("Min:"), d_min, 1.0);
			gbh.addRow(Intl.intl("Max:"), d_max, 1.0);
		}

		/** Shows min, max, mean, deviation (empty fields for null). */
		void load(UnitDouble[] v)
		{
			ValueField<UnitDouble>[] f = fields();
			for (int i = 0; i < f.length; i++)
				f[i].setValue(v == null ? null : v[i]);
		}

		@SuppressWarnings("unchecked")
		/** Every field holds a valid value. */
		boolean complete()
		{
			for (ValueField<UnitDouble> f : fields())
				if (f.getValue() == null)
					return false;
			return true;
		}

		ValueField<UnitDouble>[] fields()
		{
			return d_mean == null ? new ValueField[] { d_min, d_max } : new ValueField[] { d_min, d_max, d_mean, d_dev };
		}

		boolean validate(boolean showErr)
		{
			UnitDouble min = d_min.getValue(), max = d_max.getValue(), mean = d_mean == null ? null : d_mean.getValue();
			String err = min == null || max == null ? null : min.gt(max, 0) ? Intl.intl("The minimum must not exceed the maximum.")
				: mean != null && (mean.lt(min, 0) || mean.gt(max, 0)) ? Intl.intl("The mean must lie between the minimum and the maximum.") : null;
			if (err != null && showErr)
				guiDialog.showInvalidEntryMessage(d_ed, err);
			return err == null;
		}
	}
}
