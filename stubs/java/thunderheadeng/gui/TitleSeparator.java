// Replacement for the maker's Swing widget library type TitleSeparator: written from its callers.
package thunderheadeng.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/** A bold title followed by a horizontal line filling the rest of the width. */
@SuppressWarnings("serial")
public class TitleSeparator extends JPanel
{
	public TitleSeparator(String title)
	{
		super(new GridBagLayout());
		setOpaque(false);
		JLabel lbl = new JLabel(title);
		lbl.setFont(lbl.getFont().deriveFont(java.awt.Font.BOLD));
		add(lbl, new GridBagConstraints());
		add(new JSeparator(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
	}
}
