package merlin.gui;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import thunderheadeng.gui.guiComboBox;

/**
 * A combo box of the model's objects of one class, shown by name. It follows the model: objects added,
 * removed or renamed show at once, and the selection is kept while its object remains.
 */
@SuppressWarnings("serial")
public class MerlinComboBox<T> extends guiComboBox<T>
{
	private final MerlinData d_data;
	private final Class<T> d_type;

	public MerlinComboBox(MerlinData data, Class<T> type)
	{
		super(find(data, type));
		d_data = data;
		d_type = type;
		setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f)
			{
				return super.getListCellRendererComponent(l, name(v), i, s, f);
			}
		});
		data.getEvents().addObserver(e -> {
			if (!e.getAffectedChannels(type).isEmpty())
				SwingUtilities.invokeLater(this::reload);
		});
	}

	/** An index past the list (as 0 of an empty list: the model may hold none) selects nothing. */
	@Override
	public void setSelectedIndex(int ix)
	{
		super.setSelectedIndex(ix < getItemCount() ? ix : -1);
	}

	static String name(Object v)
	{
		return v instanceof ICompElement ? ((ICompElement) v).getName() : v == null ? "" : v.toString();
	}

	private void reload()
	{
		Object sel = getSelectedItem();
		boolean modified = isModified();
		List<T> objs = find(d_data, d_type);
		setModel(new DefaultComboBoxModel<>(new java.util.Vector<>(objs)));
		if (objs.contains(sel))
			setSelectedItem(sel);
		setModified(modified);
	}

	/** The objects of the class in the model's trees, in tree order. */
	static <X> List<X> find(MerlinData data, Class<X> type)
	{
		List<X> ans = new ArrayList<>();
		for (Field f : MerlinData.class.getFields())
			if (Composite.class.isAssignableFrom(f.getType()))
				try
				{
					Composite<?> c = (Composite<?>) f.get(data);
					if (c != null)
						ans.addAll(c.flatten(type));
				}
				catch (IllegalAccessException e)
				{
					throw new IllegalStateException(e);
				}
		return ans;
	}
}
