// Replacement for the maker's Swing widget library type guiTableUtil: written from its callers.
package thunderheadeng.gui.table;

public class guiTableUtil
{
	/** An empty editable table with these columns, which cannot be moved. */
	public static guiTable fixedColumnTable(String[] headers, Class<?>[] types)
	{
		guiTable t = new guiTable(new guiDefaultTableModel(headers, types));
		t.getTableHeader().setReorderingAllowed(false);
		return t;
	}
}
