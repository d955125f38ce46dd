// Replacement for the maker's Swing widget library type DropDownButton: written from its callers.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/** A toolbar button that looks like its first action and, when pressed, drops down all its actions. */
@SuppressWarnings("serial")
public class DropDownButton extends JButton
{
	private final JPopupMenu d_popup = new JPopupMenu();

	public DropDownButton(Action... actions)
	{
		super(actions[0]);
		for (Action a : actions)
			d_popup.add(a);
	}

	@Override
	protected void fireActionPerformed(ActionEvent e)
	{
		d_popup.show(this, 0, getHeight());
	}
}
