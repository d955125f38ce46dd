// Replacement for the maker's Swing widget library type AbstractDlgListener: written from its callers.
package thunderheadeng.gui;

/** Told by a guiDialog how it was closed; every method does nothing unless overridden. */
public abstract class AbstractDlgListener
{
	public void okPressed()
	{
	}

	public void cancelPressed()
	{
	}

	public void closePressed()
	{
	}
}
