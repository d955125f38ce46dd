// Replacement for the maker's Swing widget library type guiComboBox: written from its callers.
package thunderheadeng.gui;

import java.awt.event.ItemEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;

/** A typed combo box that is modified once its selection changes after setModified(false). */
@SuppressWarnings("serial")
public class guiComboBox<T> extends JComboBox<T> implements Modifiable
{
	private boolean d_modified;

	public guiComboBox(T[] items)
	{
		this(new Vector<>(java.util.Arrays.asList(items)));
	}

	public guiComboBox(List<T> items)
	{
		super(new Vector<>(items));
		addItemListener(e -> d_modified |= e.getStateChange() == ItemEvent.SELECTED);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getSelectedItem()
	{
		return (T) super.getSelectedItem();
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}
}
