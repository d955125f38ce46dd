// Replacement for the maker's Swing widget library type guiTable: written from its callers.
package thunderheadeng.gui.table;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ValueFields;
import thunderheadeng.units.UnitDouble;

/** A table that can refuse empty cells, size its columns to fit and point out a bad cell. */
@SuppressWarnings("serial")
public class guiTable extends JTable
{
	private boolean d_nullsAllowed = true;

	public guiTable(TableModel model)
	{
		super(model);
		setDefaultRenderer(UnitDouble.class, new DefaultTableCellRenderer()
		{
			@Override
			protected void setValue(Object v)
			{
				setText(v == null ? "" : format((UnitDouble) v, ((UnitDouble) v).getUnit()));
			}
		});
	}

	private static String format(UnitDouble v, Unit<?> unit)
	{
		return (ValueFields.format(v.get(unit)) + " " + unit).trim();
	}

	public void setNullValuesAllowed(boolean allowed)
	{
		d_nullsAllowed = allowed;
	}

	/** Sets each column's preferred width to fit its header and cells, at most maxWidth. */
	public void autoSizeColumns(int maxWidth)
	{
		for (int c = 0; c < getColumnCount(); c++)
		{
			TableColumn col = getColumnModel().getColumn(c);
			Component h = getTableHeader().getDefaultRenderer().getTableCellRendererComponent(this, col.getHeaderValue(), false, false, -1, c);
			int w = h.getPreferredSize().width;
			for (int r = 0; r < getRowCount(); r++)
				w = Math.max(w, prepareRenderer(getCellRenderer(r, c), r, c).getPreferredSize().width);
			col.setPreferredWidth(Math.min(maxWidth, w + 2 * getIntercellSpacing().width + 4));
		}
	}

	/** Selects the cell (and starts editing it when focus) and shows msg when show. */
	public void flagInvalidCell(int row, int col, boolean show, boolean focus, String msg)
	{
		changeSelection(row, col, false, false);
		if (focus)
		{
			requestFocusInWindow();
			editCellAt(row, col);
		}
		if (show)
			JOptionPane.showMessageDialog(this, msg, "Invalid Entry", JOptionPane.ERROR_MESSAGE);
	}

	/** Finishes an edit in progress; false when it cannot be finished or a cell is empty and must not be. */
	public boolean validateData(boolean showErr, boolean focus)
	{
		if (isEditing() && !getCellEditor().stopCellEditing())
			return false;
		for (int r = 0; !d_nullsAllowed && r < getRowCount(); r++)
		{
			for (int c = 0; c < getColumnCount(); c++)
			{
				if (getValueAt(r, c) == null)
				{
					if (showErr || focus)
						flagInvalidCell(r, c, showErr, focus, "Each cell must have a value.");
					return false;
				}
			}
		}
		return true;
	}

	/** Edits a quantity as a number in the given unit. */
	public static class UnitDoubleEditor extends DefaultCellEditor
	{
		private final Unit<?> d_unit;

		public UnitDoubleEditor(Unit<?> unit)
		{
			super(new JTextField());
			d_unit = unit;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int col)
		{
			return super.getTableCellEditorComponent(table, value == null ? "" : format((UnitDouble) value, d_unit), selected, row, col);
		}

		@Override
		public Object getCellEditorValue()
		{
			String s = ((JTextField) getComponent()).getText();
			return s.trim().isEmpty() ? null : new UnitDouble(ValueFields.parse(s, d_unit), d_unit);
		}

		/** Refuses to finish while the text is not a number. */
		@Override
		public boolean stopCellEditing()
		{
			try
			{
				getCellEditorValue();
			}
			catch (NumberFormatException e)
			{
				return false;
			}
			return super.stopCellEditing();
		}
	}
}
