// Replacement for the maker's Swing widget library type Comm: written from its callers.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Marks its owner modified whenever a listened document changes or it is touched. */
public class Comm implements DocumentListener
{
	private final Modifiable d_owner;

	public Comm(Modifiable owner)
	{
		d_owner = owner;
	}

	public void touch(ActionEvent e)
	{
		d_owner.setModified(true);
	}

	@Override
	public void insertUpdate(DocumentEvent e)
	{
		touch(null);
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		touch(null);
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
		touch(null);
	}
}
