// Replacement for the maker's Swing widget library type guiRadioButton: written from its callers.
package thunderheadeng.gui;

import javax.swing.JRadioButton;

@SuppressWarnings("serial")
public class guiRadioButton extends JRadioButton
{
	public guiRadioButton(String text)
	{
		super(text);
	}
}
