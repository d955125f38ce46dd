// Replacement for the maker's Swing widget library type guiTableEditor: written from its callers.
package thunderheadeng.gui.table;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

/** A table in a scroll pane with buttons below it: flag 2 = "Add Row", flag 4 = "Remove Rows" (the selected ones). */
@SuppressWarnings("serial")
public class guiTableEditor extends JPanel
{
	private final guiTable d_table;

	public guiTableEditor(guiTable table, int buttons)
	{
		super(new BorderLayout());
		d_table = table;
		add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel btns = new JPanel(new FlowLayout(FlowLayout.LEFT));
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		if ((buttons & 2) != 0)
		{
			JButton add = new JButton("Add Row");
			add.addActionListener(e -> model.addRow(new Object[model.getColumnCount()]));
			btns.add(add);
		}
		if ((buttons & 4) != 0)
		{
			JButton remove = new JButton("Remove Rows");
			remove.addActionListener(e -> {
				if (table.isEditing())
					table.getCellEditor().cancelCellEditing();
				int[] rows = table.getSelectedRows();
				for (int i = rows.length - 1; i >= 0; i--)
					model.removeRow(rows[i]);
			});
			btns.add(remove);
		}
		add(btns, BorderLayout.SOUTH);
	}

	public guiTable getTable()
	{
		return d_table;
	}
}
