package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Model menu and context menu: merges the selected rooms into the first of them, as one undo step. The
 * edges the rooms shared stop being walls; the others are deleted.
 */
public class MergeGeom extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new MergeGeom(), Intl.intl("&Merge,-,Merge the selected rooms into one room"));

	private MergeGeom()
	{
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(MerlinApp.getApp().getData().selection.getDeepSelected(EgressRoom.class).size() > 1);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		merge(data, new ArrayList<>(data.selection.getDeepSelected(EgressRoom.class)));
	}

	/** Merges the rooms (two or more) into the first, as one undo step, and selects it. */
	public static void merge(MerlinData data, List<EgressRoom> rooms)
	{
		if (rooms.size() < 2)
			return;
		EgressRoom first = rooms.get(0);
		data.beginWrite();
		try
		{
			Undo.begin(Intl.intl("Merge"));
			try
			{
				Undo.insertUndoEntry_add(data, rooms);
				Undo.insertUndoEntry_restore(data, first);
				Model m = new Model();
				for (EgressRoom r : rooms)
					for (Face f : r.getModel().getFaces())
						for (FaceLoop l : f.edgeLoops)
						{
							List<Vertex> vs = l.getVerts();
							m.addPolygonFace(0, f.plane, vs.stream().map(v -> v.loc).toArray(javax.vecmath.Point3d[]::new));
						}
				// walls are the edges of one face only
				for (Edge e : m.getEdges())
					e.groups = e.faces.size() < 2 ? new int[] { 1 } : new int[0];
				first.setModel(RoomUtil.cleanup(m, RoomUtil.CLEANUP_ALL, e -> false, true));
				for (EgressRoom r : rooms.subList(1, rooms.size()))
					((Composite<?>) data.hierarchy.getParent(r)).remove(r);
				EgressRoom.cleanup(data, List.of(first));
			}
			finally
			{
				Undo.end(data);
			}
			data.selection.set(first);
		}
		finally
		{
			data.endWrite();
		}
	}
}
