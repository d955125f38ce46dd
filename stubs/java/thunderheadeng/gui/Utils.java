// Replacement for the maker's Swing widget library type Utils: written from its callers.
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.JToolBar;

public class Utils
{
	/** Makes the toolbar's items unfocusable, so clicking them leaves the focus where it was. */
	public static void noToolBarFocus(JToolBar tb)
	{
		for (Component c : tb.getComponents())
			c.setFocusable(false);
	}
}
