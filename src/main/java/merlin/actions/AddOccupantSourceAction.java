/*
 * Asks, in a dialog run through data.ui, for an occupant count, a rate, a profile and a behaviour,
 * then passes them with the selected rooms to add. add builds one source per room and appends them
 * to the model's source group under the write lock as one undo step. The dialog returns its values
 * as an Object array in a fixed order: count text, rate text, profile, behaviour. Bad or
 * non-positive numbers end in a single invalid-entry message.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;

/**
 * Model menu and context menu: adds an occupant source to each selected room (occupants of a chosen
 * profile and behaviour, a number of them at a rate per second), as one undo step, and selects them.
 */
public class AddOccupantSourceAction extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new AddOccupantSourceAction(), Intl.intl("Add Occupant &Source...,-,Add an occupant source to the selected room"));

	private AddOccupantSourceAction()
	{
		SelectionObserver.enableOnSelected(this, EgressRoom.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		// The rooms are read from the selection before the dialog opens.
		List<EgressRoom> rooms = new ArrayList<>(data.selection.getDeepSelected(EgressRoom.class));
		Object[] in = data.ui(() -> {
			guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("Add Occupant Source"), 9);
			GridBagHelper h = new GridBagHelper(dlg.getDialogPane());
			guiTextField count = new guiTextField(), rate = new guiTextField();
			count.setText("10");
			rate.setText("1");
			guiComboBox<OccProfile> profile = new guiComboBox<>(new ArrayList<>(data.profiles.flatten(OccProfile.class)));
			guiComboBox<Behavior> behavior = new guiComboBox<>(new ArrayList<>(data.behaviors.flatten(Behavior.class)));
			h.addRow(Intl.intl("Occupants:"), count);
			h.addRow(Intl.intl("Rate (per s):"), rate);
			h.addRow(Intl.intl("Profile:"), profile);
			h.addRow(Intl.intl("Behavior:"), behavior);
			h.finalizeRows();
			// Any close other than OK (result 1) returns null, which ends the action below.
			return dlg.doModal() != 1 ? null : new Object[] { count.getText(), rate.getText(), profile.getSelectedItem(), behavior.getSelectedItem() };
		});
		// A profile or behaviour list with nothing in it leaves the combo's item null, which also
		// ends the action quietly.
		if (in == null || in[2] == null || in[3] == null)
			return;
		try
		{
			int n = Integer.parseInt(((String) in[0]).trim());
			double r = Double.parseDouble(((String) in[1]).trim());
			// A zero or negative count or rate falls through to the message below just as
			// unparsable text does; for example, "0" occupants reaches it without throwing.
			if (n > 0 && r > 0)
			{
				add(data, rooms, (OccProfile) in[2], (Behavior) in[3], r, n);
				return;
			}
		}
		catch (NumberFormatException e)
		{
		}
		data.ui(() -> guiDialog.showInvalidEntryMessage(app.getMainFrame(), Intl.intl("Enter a positive number of occupants and rate.")));
	}

	/** Adds one source per room, named after it, as one undo step, and selects them. */
	public static List<OccSourceObj> add(MerlinData data, Collection<EgressRoom> rooms, OccProfile profile, Behavior behavior, double rate, int count)
	{
		List<OccSourceObj> ans = new ArrayList<>();
		for (EgressRoom r : rooms)
			ans.add(new OccSourceObj(Intl.intl("Source") + " " + r.getName(), r, profile, behavior, rate, count));
		data.beginWrite();
		try
		{
			Undo.begin(Intl.intl("Add Occupant Source"));
			try
			{
				// Inserting at index size() appends after the existing sources, and AddObject
				// records the undo entry before it inserts.
				AddObject.add(data, data.occSources, data.occSources.getMembers().size(), ans.toArray(new OccSourceObj[0]));
			}
			finally
			{
				Undo.end(data);
			}
			// The new sources are selected after the undo step closes but still inside the write
			// lock.
			data.selection.set(ans);
		}
		finally
		{
			data.endWrite();
		}
		return ans;
	}
}
