// Replacement for the maker's Swing widget library type guiPanel: written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import thunderheadeng.gui.table.guiTable;

/**
 * A panel (BorderLayout unless given another) that is modified when it or any field inside it is,
 * validates the fields inside it, and enables or disables everything inside it.
 */
@SuppressWarnings("serial")
public class guiPanel extends JPanel implements Modifiable
{
	protected final Comm d_comm = new Comm(this);
	private boolean d_modified;

	public guiPanel()
	{
		this(new BorderLayout());
	}

	public guiPanel(LayoutManager layout)
	{
		super(layout);
	}

	public Comm getComm()
	{
		return d_comm;
	}

	@Override
	public boolean isModified()
	{
		return d_modified || anyModified(this);
	}

	private static boolean anyModified(Container c)
	{
		for (Component ch : c.getComponents())
		{
			if (ch instanceof Modifiable ? ((Modifiable) ch).isModified() : ch instanceof Container && anyModified((Container) ch))
				return true;
		}
		return false;
	}

	/** Marking unmodified also marks every field inside unmodified; marking modified marks only this panel. */
	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
		if (!modified)
			clearModified(this);
	}

	private static void clearModified(Container c)
	{
		for (Component ch : c.getComponents())
		{
			if (ch instanceof Modifiable)
				((Modifiable) ch).setModified(false);
			else if (ch instanceof Container)
				clearModified((Container) ch);
		}
	}

	/**
	 * Checks every value field, table and panel inside, enabled or not, on every tab (a hidden card is
	 * skipped); the first bad one is reported when showErr is set and focused, its tab shown, when
	 * focus is set.
	 */
	public boolean validateData(boolean showErr, boolean focus)
	{
		return validateAll(this, showErr, focus);
	}

	private static boolean validateAll(Container c, boolean showErr, boolean focus)
	{
		boolean tab = c instanceof JTabbedPane;
		for (Component ch : c.getComponents())
		{
			if (!ch.isVisible() && !tab)
				continue;
			if (tab && focus && !validate(ch, false, false))
				((JTabbedPane) c).setSelectedComponent(ch);
			if (!validate(ch, showErr, focus))
				return false;
		}
		return true;
	}

	private static boolean validate(Component ch, boolean showErr, boolean focus)
	{
		return ch instanceof guiPanel ? ((guiPanel) ch).validateData(showErr, focus)
			: ch instanceof ValueField ? ((ValueField<?>) ch).validateData(showErr, focus)
			: ch instanceof guiTable ? ((guiTable) ch).validateData(showErr, focus)
			: !(ch instanceof Container) || validateAll((Container) ch, showErr, focus);
	}

	/** Enables or disables everything inside too; a field linked to an unselected button stays disabled. */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		enableAll(this, enabled);
	}

	private static void enableAll(Container c, boolean enabled)
	{
		for (Component ch : c.getComponents())
		{
			ch.setEnabled(enabled && LinkStatus.allows(ch));
			if (!(ch instanceof guiPanel) && ch instanceof JComponent)
				enableAll((Container) ch, enabled);
		}
	}
}
