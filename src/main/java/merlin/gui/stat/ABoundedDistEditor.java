/*
 * Base class for the bounded distribution editors: it builds min and max fields, adds mean and
 * deviation fields when asked, lays them out, and registers each one so an edit saves the value.
 * Subclasses pass load their values in the order of fields and check complete before building a
 * curve. validateData enforces the ordering rules.
 */
package merlin.gui.stat;

import merlin.Intl;
import merlin.gui.MerlinValueFields;
import merlin.gui.value.AValEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * Base of the editors of a distribution limited to [min, max]: its fields, with mean and deviation when it
 * has them; min must not exceed max, nor the mean leave [min, max].
 */
@SuppressWarnings("serial")
abstract class ABoundedDistEditor<T> extends AValEditor<T>
{
	final ValueField<UnitDouble> d_min, d_max, d_mean, d_dev;

	ABoundedDistEditor(Class<? super T> type, int unitKind, UnitDoubleVR range, boolean meanDev)
	{
		super(type);
		// The mean uses the caller's range, while the deviation is unbounded; both stay null for
		// distributions without them, and fields, add and validateData check for that.
		d_mean = meanDev ? MerlinValueFields.udFld(range, unitKind) : null;
		d_dev = meanDev ? MerlinValueFields.udFld(UnitDoubleVR.unbounded(), unitKind) : null;
		d_min = MerlinValueFields.udFld(range, unitKind);
		d_max = MerlinValueFields.udFld(range, unitKind);
		GridBagHelper gbh = new GridBagHelper(this, false);
		add(gbh);
		gbh.finalizeRows();
		// Registered after the layout, so each edit of a field runs the subclass's saveValue.
		for (var f : fields())
			registerEd(f);
	}

	@Override
	public void add(GridBagHelper gbh)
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
		// v needs as many entries as fields returns, in the same order: two for min and max, four
		// with mean and deviation.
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

	@Override
	public boolean validateData(boolean showErr, boolean focus)
	{
		if (!super.validateData(showErr, focus))
			return false;
		UnitDouble min = d_min.getValue(), max = d_max.getValue(), mean = d_mean == null ? null : d_mean.getValue();
		// Empty fields skip these checks. For example, min 2 and max 1 fails; min 1, max 5 and
		// mean 6 fails the mean check, which runs only once min does not exceed max.
		String err = min == null || max == null ? null : min.gt(max, 0) ? Intl.intl("The minimum must not exceed the maximum.")
			: mean != null && (mean.lt(min, 0) || mean.gt(max, 0)) ? Intl.intl("The mean must lie between the minimum and the maximum.") : null;
		if (err != null && showErr)
			guiDialog.showInvalidEntryMessage(this, err);
		return err == null;
	}
}
