// Replacement for the maker's Swing widget library type guiLabel: written from its callers.
package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

@SuppressWarnings("serial")
public class guiLabel extends JLabel
{
	public guiLabel(String text)
	{
		super(text);
	}

	public guiLabel(Icon icon)
	{
		super(icon);
	}
}
