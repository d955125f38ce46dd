// Replacement for the maker's Swing widget library type AWizardCard: written from its callers.
package thunderheadeng.gui.wizard;

import java.awt.Dimension;

import thunderheadeng.gui.guiPanel;

/**
 * One page of a WizardDlg, editing the wizard's model M. Action ids for isActionEnabled: 0 = Cancel,
 * 1 = Next, 4 = Finish.
 */
@SuppressWarnings("serial")
public abstract class AWizardCard<M> extends guiPanel
{
	private final String d_title;

	public AWizardCard(String title)
	{
		d_title = title;
	}

	public String getTitle()
	{
		return d_title;
	}

	public abstract boolean isActionEnabled(M data, int action);

	/** Shows the model's values; called each time the page is shown. */
	public abstract void initFrom(M model);

	/** Writes the page's values to the model; called on Next and Finish. */
	public abstract void saveTo(M model);

	/** Called for each page shown when the wizard is cancelled. */
	public abstract void cancel();

	/** The page after this one, or null when this is the last. */
	public abstract AWizardCard<?> getNext();

	protected static Dimension getMaxDimension(Dimension a, Dimension b)
	{
		return new Dimension(Math.max(a.width, b.width), Math.max(a.height, b.height));
	}
}
