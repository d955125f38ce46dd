/*
 * Lets the user delete a random share of the selected occupants. run collects the deep-selected
 * occupants and asks for a percentage on the UI thread, then hands the fraction to reduce. reduce
 * shuffles a copy, keeps the first round(fraction × n) and removes each from its parent group, all
 * under one write lock and one undo step. Because the Random is a parameter, a seeded one gives a
 * repeatable pick.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.gui.guiDialog;

/**
 * Context menu: deletes a chosen percentage of the selected occupants, picked at random, as one undo
 * step.
 */
public class ReducePopulation extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new ReducePopulation(), Intl.intl("&Reduce Population...,-,Delete part of the selected occupants"));

	private ReducePopulation()
	{
		SelectionObserver.enableOnSelected(this, EgressAgent.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		List<EgressAgent> agents = new ArrayList<>(data.selection.getDeepSelected(EgressAgent.class));
		String pct = data.ui(() -> (String) JOptionPane.showInputDialog(app.getMainFrame(), Intl.intl("Percentage of the selected occupants to delete:"),
						Intl.intl("Reduce Population"), JOptionPane.PLAIN_MESSAGE, null, null, "50"));
		if (pct == null)
			return;
		try
		{
			double p = Double.parseDouble(pct.trim());
			// Out-of-range values take the same path as text that won't parse, so the user sees
			// one message for both.
			if (p < 0 || p > 100)
				throw new NumberFormatException();
			reduce(data, agents, p / 100, new Random());
		}
		catch (NumberFormatException e)
		{
			data.ui(() -> guiDialog.showInvalidEntryMessage(app.getMainFrame(), Intl.intl("Enter a percentage from 0 to 100.")));
		}
	}

	/** Deletes round(fraction * n) of the n occupants, picked at random, as one undo step; returns those deleted. */
	public static List<EgressAgent> reduce(MerlinData data, List<EgressAgent> agents, double fraction, Random rand)
	{
		List<EgressAgent> del = new ArrayList<>(agents);
		Collections.shuffle(del, rand);
		// Example: with 7 occupants at 50%, round(3.5) = 4 are deleted; 0% or no occupants gives
		// an empty list, which returns before the lock is taken, so no empty undo step is
		// recorded.
		del = del.subList(0, (int) Math.round(fraction * agents.size()));
		if (del.isEmpty())
			return del;
		List<EgressAgent> gone = del;
		data.beginWrite();
		try
		{
			Undo.begin(Intl.intl("Reduce Population"));
			try
			{
				Undo.insertUndoEntry_add(data, gone);
				for (EgressAgent a : gone)
					((Composite<?>) data.hierarchy.getParent(a)).remove(a);
			}
			finally
			{
				// end sits in a finally block, so the undo step is closed even if a removal
				// throws; endWrite below releases the lock the same way.
				Undo.end(data);
			}
		}
		finally
		{
			data.endWrite();
		}
		return gone;
	}
}
