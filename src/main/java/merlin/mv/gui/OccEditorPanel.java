package merlin.mv.gui;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.gui.MerlinUDF;
import merlin.gui.ProfilesPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * Edits selected occupants: their shape (kept in each occupant's own profile; an edit in the shape editor
 * goes to the occupants at once) and their orientation.
 */
@SuppressWarnings("serial")
public class OccEditorPanel extends guiPanel
{
	/** Passes an edited shape on to the model it belongs to. */
	public interface ShapePropConn
	{
		void editModel(OccShape shape);
	}

	private final MerlinData d_data;
	private final List<EgressAgent> d_agents;
	private final ProfilesPanel.ShapeEditor d_shape = new ProfilesPanel.ShapeEditor(d_comm, 1);
	private final MerlinUDF d_orient = new MerlinUDF(7);

	public OccEditorPanel(MerlinData data, Collection<EgressAgent> agents)
	{
		d_data = data;
		d_agents = new ArrayList<>(agents);
		d_orient.getDocument().addDocumentListener(d_comm);
		d_shape.addConnection(shape -> UIHook.run(this, "OccEditorPanel.shape", new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData md)
			{
				edit(Intl.intl("Edit Occupant Shape"), () -> {
					for (EgressAgent a : d_agents)
					{
						a.getProfile().setProperty(OccProfile.PROP_SHAPE, shape);
						a.updateProps();
					}
				});
			}
		}, 2));
		GridBagHelper gbh = new GridBagHelper(this);
		gbh.addRow(Intl.intl("Shape:"), d_shape, 1.0);
		gbh.addRow(Intl.intl("Orientation:"), d_orient, 1.0);
		gbh.finalizeRows();
		// Shows the value shared by all the occupants, or a mixed shape / empty orientation.
		d_shape.setValue(uniform(a -> a.getProfile().getProperty(OccProfile.PROP_SHAPE)));
		d_orient.setValue(uniform(EgressAgent::getAngle));
		setModified(false);
	}

	private <T> T uniform(java.util.function.Function<EgressAgent, T> f)
	{
		T v = f.apply(d_agents.get(0));
		for (EgressAgent a : d_agents)
			if (!Objects.equals(f.apply(a), v))
				return null;
		return v;
	}

	/** Writes an entered orientation to the occupants, as one undo step. */
	public void commit()
	{
		UnitDouble angle = d_orient.getValue();
		if (angle != null && d_orient.isModified())
			edit(Intl.intl("Edit Occupants"), () -> d_agents.forEach(a -> a.setProperty(EgressAgent.ORIENT, angle)));
		setModified(false);
	}

	/** One undo step restoring the occupants and their own profiles, under the write lock. */
	private void edit(String name, Runnable r)
	{
		d_data.beginWrite();
		Undo.begin(name);
		try
		{
			List<Object> objs = new ArrayList<>(d_agents);
			d_agents.forEach(a -> objs.add(a.getProfile()));
			Undo.insertUndoEntry_restore(d_data, objs);
			r.run();
		}
		finally
		{
			Undo.end(d_data);
			d_data.endWrite();
		}
	}

	/** The dialog editing the occupants; OK commits. */
	public static void edit(Window owner, MerlinData data, Collection<EgressAgent> agents)
	{
		OccEditorPanel pnl = new OccEditorPanel(data, agents);
		guiDialog dlg = new guiDialog(owner, Intl.intl("Edit Occupants"), 9);
		dlg.getDialogPane().add(pnl);
		if (dlg.doModal() == 1)
			pnl.commit();
	}
}
