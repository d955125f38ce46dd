// Replacement for the maker's Swing widget library type guiButtonGroup: written from its callers.
package thunderheadeng.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/** A button group holding the given buttons, so at most one of them is selected. */
@SuppressWarnings("serial")
public class guiButtonGroup extends ButtonGroup
{
	public guiButtonGroup(AbstractButton... buttons)
	{
		for (AbstractButton b : buttons)
			add(b);
	}
}
