/*
 * A combo box that mirrors the model's floors and the active floor, and makes a chosen floor
 * active. Model events lead to a refresh on the Swing thread. refresh rebuilds the items only when
 * the floor list has changed, and it raises d_updating so its own selection changes are not taken
 * as the user's choice.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Lists the model's floors and shows the active one; choosing a floor makes it active (one undo step).
 */
@SuppressWarnings("serial")
public class FloorComboBox extends JComboBox<Floor> implements IEventObserver
{
	private final MerlinData d_data;
	private boolean d_updating;

	public FloorComboBox(MerlinData data)
	{
		d_data = data;
		addActionListener(e -> chosen());
		data.getEvents().addObserver(this);
		refresh();
	}

	/** Brings the list and the shown floor in step with the model. */
	private void refresh()
	{
		d_updating = true;
		List<Floor> floors = new ArrayList<>(d_data.floors.flatten(Floor.class));
		// The items are compared one by one by identity, so a reordered or replaced floor causes a
		// rebuild, while an unchanged list keeps its items.
		boolean same = floors.size() == getItemCount();
		for (int i = 0; same && i < floors.size(); i++)
			same = floors.get(i) == getItemAt(i);
		if (!same)
		{
			removeAllItems();
			floors.forEach(this::addItem);
		}
		setSelectedItem(d_data.floors.getActive());
		repaint();
		d_updating = false;
	}

	private void chosen()
	{
		Floor f = (Floor) getSelectedItem();
		// Besides the echoes from refresh, choosing the floor that is already active records no
		// undo step either.
		if (d_updating || f == null || f == d_data.floors.getActive())
			return;
		d_data.beginWrite();
		try
		{
			Undo.begin(Intl.intl("Set Active Floor"));
			Undo.insertUndoEntry_restore(d_data, d_data.floors);
			d_data.floors.setActive(f);
			Undo.end(d_data);
		}
		finally
		{
			d_data.endWrite();
		}
	}

	@Override
	public void update(Events e)
	{
		// Events from other threads are passed to the Swing thread, since Swing components may
		// only be touched there.
		if (SwingUtilities.isEventDispatchThread())
			refresh();
		else
			SwingUtilities.invokeLater(this::refresh);
	}
}
