// Replacement for the maker's Swing widget library type DropDownButton: written from its callers.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.plaf.metal.MetalComboBoxIcon;

/**
 * A toolbar button that looks like its first action (a drop-down arrow when that action has no icon)
 * and, when pressed, drops down all its actions.
 */
@SuppressWarnings("serial")
public class DropDownButton extends JButton
{
	private final JPopupMenu d_popup = new JPopupMenu();

	public DropDownButton(Action... actions)
	{
		super(actions[0]);
		if (getIcon() == null)
			setIcon(new MetalComboBoxIcon());
		for (Action a : actions)
			d_popup.add(a);
	}

	@Override
	protected void fireActionPerformed(ActionEvent e)
	{
		d_popup.show(this, 0, getHeight());
	}
}
