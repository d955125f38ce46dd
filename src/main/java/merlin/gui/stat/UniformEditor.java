package merlin.gui.stat;

import merlin.gui.value.AValEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.UniformCurve;

/**
 * Edits a uniform distribution: min and max.
 */
@SuppressWarnings("serial")
public class UniformEditor extends AValEditor<UniformCurve>
{
	private final NormEditor.Fields d_f;

	public UniformEditor(int unitKind, UnitDoubleVR range)
	{
		super(UniformCurve.class);
		d_f = new NormEditor.Fields(this, unitKind, range, false);
		for (var f : d_f.fields())
			registerEd(f);
	}

	@Override
	protected UniformCurve saveValue()
	{
		if (!d_f.complete())
			return getValue();
		return new UniformCurve(d_f.d_min.getValue(), d_f.d_max.getValue());
	}

	@Override
	protected void loadValue(UniformCurve c)
	{
		d_f.load(c == null ? null : new UnitDouble[] { c.getMin(), c.getMax() });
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
