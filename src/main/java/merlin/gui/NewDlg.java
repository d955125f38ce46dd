package merlin.gui;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.data.MerlinData;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;

/**
 * Asks for the name of a new object and, optionally, an existing object of the same class to copy.
 * doModal returns 1 on OK.
 */
@SuppressWarnings("serial")
public class NewDlg<T> extends guiDialog
{
	private final guiTextField d_name = new guiTextField();
	private final guiComboBox<T> d_base;

	public NewDlg(Window owner, MerlinData data, String title, String initName, Class<T> type)
	{
		super(owner, title, 9);
		List<T> objs = new ArrayList<>();
		objs.add(null);
		objs.addAll(MerlinComboBox.find(data, type));
		d_base = new guiComboBox<>(objs);
		d_base.setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f)
			{
				return super.getListCellRendererComponent(l, v == null ? Intl.intl("(none)") : MerlinComboBox.name(v), i, s, f);
			}
		});
		d_name.setText(initName);
		d_name.selectAll();
		d_name.setColumns(20);
		GridBagHelper gbh = new GridBagHelper(getDialogPane());
		gbh.addRow(Intl.intl("Name:"), d_name);
		gbh.addRow(Intl.intl("Copy of:"), d_base);
		gbh.finalizeRows();
	}

	@Override
	public String getName()
	{
		return d_name.getText().trim();
	}

	/** The existing object to copy, or null for a new default object. */
	public Object getBaseObject()
	{
		return d_base.getSelectedItem();
	}
}
