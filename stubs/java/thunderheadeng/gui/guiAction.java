// Replacement for the maker's Swing widget library type guiAction: written from its callers.
package thunderheadeng.gui;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
public abstract class guiAction extends AbstractAction
{
	public guiAction(String name)
	{
		super(name);
	}
}
