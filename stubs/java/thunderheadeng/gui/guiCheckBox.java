// Replacement for the maker's Swing widget library type guiCheckBox: written from its callers.
package thunderheadeng.gui;

import javax.swing.JCheckBox;

/** A check box that is modified once its state changes after setModified(false). */
@SuppressWarnings("serial")
public class guiCheckBox extends JCheckBox implements Modifiable
{
	private boolean d_modified;

	public guiCheckBox(String text)
	{
		this(text, false);
	}

	public guiCheckBox(String text, boolean selected)
	{
		super(text, selected);
		addItemListener(e -> d_modified = true);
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
