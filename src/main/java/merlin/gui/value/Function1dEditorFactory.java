package merlin.gui.value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.data.value.IFunction1d;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;

/**
 * Builds the editors of a function property: the kinds of function it may hold (a piecewise-linear
 * table of points) as entries of a {@link MultiValEditor}.
 */
public class Function1dEditorFactory
{
	private Function1dEditorFactory()
	{
	}

	/**
	 * The entries for the property's function kinds. A value of another kind is converted from the function
	 * convertFrom supplies, or from the property's default when it supplies none.
	 */
	public static Collection<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> getEntries(Function1dProp prop, boolean readOnly,
					Supplier<IFunction1d> convertFrom, int options)
	{
		List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> result = new ArrayList<>();
		result.add(new MultiValEditor.Entry<IFunction1d, IFunction1d.Linear>(Intl.intl("Table"), Intl.intl("Enter the function as a table of points."),
						new LinearEditor(readOnly), f -> f != null, () -> true, f -> {
							IFunction1d src = f != null ? f : convertFrom.get();
							return (IFunction1d.Linear) (src instanceof IFunction1d.Linear ? src : prop.defVal);
						}));
		return result;
	}

	/** An editor of the property's function that shows the default in place of no function. */
	@SuppressWarnings("serial")
	public static IValEditor<IFunction1d> nonNullable(Function1dProp prop, boolean readOnly, Supplier<IFunction1d> convertFrom, int options)
	{
		return new MultiValEditor<IFunction1d>(IFunction1d.class, getEntries(prop, readOnly, convertFrom, options), false)
		{
			@Override
			public void setValue(IFunction1d value)
			{
				super.setValue(value == null ? prop.defVal : value);
			}
		};
	}

	/** A table of (x, y) points with increasing x. */
	@SuppressWarnings("serial")
	public static class LinearEditor extends AValEditor<IFunction1d.Linear>
	{
		private final guiTable d_table;

		public LinearEditor(boolean readOnly)
		{
			super(IFunction1d.Linear.class);
			guiTableEditor tblEd = new guiTableEditor(guiTableUtil.fixedColumnTable(new String[] { "x", "y" }, new Class[] { Double.class, Double.class }), 6);
			d_table = registerEd(tblEd.getTable());
			d_table.setNullValuesAllowed(false);
			d_table.setEnabled(!readOnly);
			new GridBagHelper(this).addRow(tblEd, 1.0);
		}

		@Override
		public void add(GridBagHelper gbh)
		{
			gbh.add(this, 1.0);
		}

		@Override
		protected void loadValue(IFunction1d.Linear f)
		{
			guiDefaultTableModel m = (guiDefaultTableModel) d_table.getModel();
			m.setRowCount(0);
			if (f != null)
				for (int i = 0; i < f.getX().length; i++)
					m.addRow(new Object[] { f.getX()[i], f.getY()[i] });
		}

		/** The complete rows as a function, or null when there are none or x does not increase. */
		@Override
		protected IFunction1d.Linear saveValue()
		{
			List<double[]> pts = new ArrayList<>();
			for (int i = 0; i < d_table.getModel().getRowCount(); i++)
			{
				Object x = d_table.getModel().getValueAt(i, 0), y = d_table.getModel().getValueAt(i, 1);
				if (x instanceof Double && y instanceof Double)
				{
					if (!pts.isEmpty() && (Double) x <= pts.get(pts.size() - 1)[0])
						return null;
					pts.add(new double[] { (Double) x, (Double) y });
				}
			}
			if (pts.isEmpty())
				return null;
			return new IFunction1d.Linear(pts.stream().mapToDouble(p -> p[0]).toArray(), pts.stream().mapToDouble(p -> p[1]).toArray());
		}

		@Override
		public boolean validateData(boolean showErr, boolean focus)
		{
			if (!super.validateData(showErr, focus))
				return false;
			if (saveValue() != null)
				return true;
			if (showErr)
				guiDialog.showInvalidEntryMessage(this, Intl.intl("Enter at least one point, with x increasing from row to row."));
			return false;
		}
	}
}
