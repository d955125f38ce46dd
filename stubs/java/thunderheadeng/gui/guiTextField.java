// Replacement for the maker's Swing widget library type guiTextField: written from its callers.
package thunderheadeng.gui;

import javax.swing.JTextField;

@SuppressWarnings("serial")
public class guiTextField extends JTextField
{
}
