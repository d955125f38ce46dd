/*
 * Asks for a height in metres on the UI thread and passes the selected objects to setZ. setZ moves
 * each selected room vertically and places each selected occupant at that height, all inside one
 * EnableAction.edit. A cancelled dialog gives null and changes nothing, and text that is not a
 * number shows an error message instead.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: moves the selected rooms up or down so that their lowest point is at the entered
 * height (m), and puts the selected occupants at it, as one undo step.
 */
public class SetZAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new SetZAction(), Intl.intl("Set &Z...,-,Set the height of the selected rooms and occupants"));

	private SetZAction()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		MerlinData data = MerlinApp.getApp().getData();
		setEnabled(!data.selection.isDeepEmpty(EgressRoom.class) || !data.selection.isDeepEmpty(EgressAgent.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		String z = data.ui(() -> (String) JOptionPane.showInputDialog(app.getMainFrame(), Intl.intl("Z (m):"), Intl.intl("Set Z"), JOptionPane.PLAIN_MESSAGE, null, null, "0"));
		try
		{
			if (z != null)
				setZ(data, new ArrayList<>(data.selection.getDeepSelected(IMerlinObj.class)), Double.parseDouble(z.trim()));
		}
		catch (NumberFormatException e)
		{
			data.ui(() -> guiDialog.showInvalidEntryMessage(app.getMainFrame(), Intl.intl("Enter a number.")));
		}
	}

	/** Puts the rooms' lowest points and the occupants among objs at height z, as one undo step. */
	public static void setZ(MerlinData data, List<IMerlinObj> objs, double z)
	{
		// All rooms of the model, not only the selected ones, are candidates for an occupant's new
		// room.
		List<EgressRoom> rooms = new ArrayList<>(data.floors.flatten(EgressRoom.class));
		List<IMerlinObj> moved = objs.stream().filter(o -> o instanceof EgressRoom || o instanceof EgressAgent).toList();
		EnableAction.edit(data, Intl.intl("Set Z"), moved, () -> {
			for (IMerlinObj o : moved)
				if (o instanceof EgressRoom)
				{
					EgressRoom r = (EgressRoom) o;
					// The model is cloned, transformed and set back, so the room gets a new model
					// through setModel.
					Model m = r.getModel().clone();
					Matrix4d t = new Matrix4d();
					// The shift is z minus the room's current lowest point. For example, a room
					// spanning 3 to 6 with z = 0 moves by -3 and then spans 0 to 3.
					t.set(new Vector3d(0, 0, z - r.getBounds().getMinZ()));
					m.transform(null, t);
					r.setModel(m);
				}
				else
				{
					// The occupant keeps its x and y and takes the new z. Its location names the
					// first room walkable at that point, or no room when none is.
					Point3d p = ((EgressAgent) o).getLocation();
					p.z = z;
					((EgressAgent) o).setLocation(new OccLocation(rooms.stream().filter(r -> r.isWalkable(p)).findFirst().orElse(null), List.of(), false, false, p));
				}
		});
	}
}
