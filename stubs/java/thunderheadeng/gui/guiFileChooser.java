// Replacement for the maker's Swing widget library type guiFileChooser: written from its callers.
package thunderheadeng.gui;

import javax.swing.JFileChooser;

@SuppressWarnings("serial")
public class guiFileChooser extends JFileChooser
{
}
