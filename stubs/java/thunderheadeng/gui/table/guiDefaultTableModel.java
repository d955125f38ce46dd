// Replacement for the maker's Swing widget library type guiDefaultTableModel: written from its callers.
package thunderheadeng.gui.table;

import javax.swing.table.DefaultTableModel;

/** A table model with a fixed class per column; setting a value past the last row appends rows. */
@SuppressWarnings("serial")
public class guiDefaultTableModel extends DefaultTableModel
{
	private final Class<?>[] d_types;

	public guiDefaultTableModel(String[] headers, Class<?>[] types)
	{
		super(headers, 0);
		d_types = types;
	}

	@Override
	public Class<?> getColumnClass(int col)
	{
		return d_types[col];
	}

	@Override
	public void setValueAt(Object value, int row, int col)
	{
		while (row >= getRowCount())
			addRow(new Object[getColumnCount()]);
		super.setValueAt(value, row, col);
	}
}
