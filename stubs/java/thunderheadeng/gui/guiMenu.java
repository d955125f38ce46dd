// Replacement for the maker's Swing widget library type guiMenu: written from its callers.
package thunderheadeng.gui;

import javax.swing.JMenu;

/** A menu whose label marks its mnemonic with '&', e.g. "&File". */
@SuppressWarnings("serial")
public class guiMenu extends JMenu
{
	public guiMenu(String label)
	{
		int i = label.indexOf('&');
		if (i >= 0 && i + 1 < label.length())
		{
			setText(label.substring(0, i) + label.substring(i + 1));
			setMnemonic(label.charAt(i + 1));
			setDisplayedMnemonicIndex(i);
		}
		else
			setText(label);
	}
}
