// Replacement for the maker's Swing widget library type guiToolBar: written from its callers.
package thunderheadeng.gui;

import javax.swing.JToolBar;

@SuppressWarnings("serial")
public class guiToolBar extends JToolBar
{
}
