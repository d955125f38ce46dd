/*
 * Asks for a tolerance, then replaces the selected rooms' models with the result of closeGaps
 * inside one EnableAction.edit step. closeGaps pools the faces of all the given models and groups
 * the faces that lie in one plane. For each group it fills the union's narrow gaps by growing the
 * union by half the tolerance and shrinking it back. Each new piece is merged into the first face
 * of the group that touches it. Only the models whose faces grew are rebuilt; the others come back
 * as they were, in input order.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.buffer.BufferParameters;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.guiDialog;

/**
 * Context menu: closes the gaps narrower than a tolerance in and between the selected rooms' floors, as
 * one undo step. closeGaps does it for models (also used when generating the model from BIM).
 */
public class CloseGapsAction extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new CloseGapsAction(), Intl.intl("Close &Gaps...,-,Close small gaps in the selected rooms"));

	private static final GeometryFactory GF = new GeometryFactory();
	/**
	 * Pieces with this area or less count as slivers and are dropped.
	 */
	private static final double AREA_TOL = 1e-9;

	private CloseGapsAction()
	{
		SelectionObserver.enableOnSelected(this, EgressRoom.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		List<EgressRoom> rooms = new ArrayList<>(data.selection.getDeepSelected(EgressRoom.class));
		String tol = data.ui(() -> (String) JOptionPane.showInputDialog(app.getMainFrame(), Intl.intl("Largest gap to close (m):"), Intl.intl("Close Gaps"),
						JOptionPane.PLAIN_MESSAGE, null, null, "0.1"));
		try
		{
			// A cancelled prompt gives 0, which skips the edit; a zero or negative entry also
			// skips it, with no message.
			double t = tol == null ? 0 : Double.parseDouble(tol.trim());
			if (t > 0)
				EnableAction.edit(data, Intl.intl("Close Gaps"), rooms, () -> {
					// closeGaps returns the models in the order given, so closed.get(i) belongs to
					// rooms.get(i).
					List<Model> closed = closeGaps(rooms.stream().map(EgressRoom::getModel).toList(), t);
					for (int i = 0; i < rooms.size(); i++)
						rooms.get(i).setModel(closed.get(i));
				});
		}
		catch (NumberFormatException e)
		{
			data.ui(() -> guiDialog.showInvalidEntryMessage(app.getMainFrame(), Intl.intl("Enter a positive number.")));
		}
	}

	/** closeGaps of the one model. */
	public static Model closeGaps(Model model, double tolerance)
	{
		return closeGaps(List.of(model), tolerance).get(0);
	}

	/**
	 * The models with the gaps narrower than tolerance between or inside their faces of one plane filled
	 * (seen from above); each filled piece joins a face it touches. Edges lying on an old edge keep its
	 * groups, other edges of one face only are walls (group 1). A model itself when nothing changes in it.
	 */
	public static List<Model> closeGaps(List<Model> models, double tolerance)
	{
		List<Face> faces = new ArrayList<>();
		// owners and, below, regions run parallel to faces: index k gives a face, its model and
		// its footprint.
		List<Model> owners = new ArrayList<>();
		for (Model m : models)
			for (Face f : m.getFaces())
			{
				faces.add(f);
				owners.add(m);
			}
		List<Geometry> regions = new ArrayList<>();
		for (Face f : faces)
			regions.add(SubtractAction.footprint(f));
		List<Model> changed = new ArrayList<>();
		// A face is marked done once it joins a plane group, so each face is handled in at most
		// one group.
		boolean[] done = new boolean[faces.size()];
		for (int i = 0; i < faces.size(); i++)
		{
			if (done[i] || regions.get(i).isEmpty())
				continue;
			List<Integer> same = new ArrayList<>();
			for (int k = i; k < faces.size(); k++)
				if (!done[k] && samePlane(faces.get(i).plane, faces.get(k).plane))
				{
					same.add(k);
					done[k] = true;
				}
			Geometry union = GF.createPolygon();
			for (int k : same)
				union = union.union(regions.get(k));
			BufferParameters bp = new BufferParameters(8, BufferParameters.CAP_FLAT, BufferParameters.JOIN_MITRE, 10);
			// A 0.1 tolerance closes a 0.08 gap: the 0.05 growths from each side meet, and the
			// shrink leaves the bridge filled. A 0.12 gap still has 0.02 open after growing, so it
			// reopens. Subtracting the union keeps only the added pieces. Flat caps and mitre
			// joins keep corners square.
			Geometry gaps = org.locationtech.jts.operation.buffer.BufferOp.bufferOp(org.locationtech.jts.operation.buffer.BufferOp.bufferOp(union, tolerance / 2, bp), -tolerance / 2, bp)
							.difference(union);
			for (int g = 0; g < gaps.getNumGeometries(); g++)
			{
				Geometry gap = gaps.getGeometryN(g);
				if (gap.getArea() <= AREA_TOL)
					continue;
				// A piece joins only the first face of the group within 1e-6 of it; a piece that
				// touches no face is dropped.
				for (int k : same)
					if (regions.get(k).distance(gap) <= 1e-6)
					{
						regions.set(k, regions.get(k).union(gap));
						changed.add(owners.get(k));
						break;
					}
			}
		}
		// Keyed by reference, so each model object gets its own rebuilt model.
		Map<Model, Model> closed = new IdentityHashMap<>();
		for (int i = 0; i < faces.size(); i++)
		{
			// Faces of unchanged models are skipped; those models are returned as they are at the
			// end.
			if (!changed.contains(owners.get(i)))
				continue;
			Model ans = closed.computeIfAbsent(owners.get(i), m -> new Model());
			Face f = faces.get(i);
			Geometry g = regions.get(i);
			// A face with an empty footprint is copied loop by loop from its own vertices, keeping
			// its first group, or 0 when it has none.
			if (g.isEmpty())
				for (FaceLoop l : f.edgeLoops)
					ans.addPolygonFace(f.groups != null && f.groups.length > 0 ? f.groups[0] : 0, f.plane, l.getVerts().stream().map(v -> v.loc).toArray(Point3d[]::new));
			// Each polygon piece of the grown region becomes a face in the face's own plane; other
			// geometry types and slivers are left out.
			for (int k = 0; k < g.getNumGeometries(); k++)
				if (g.getGeometryN(k) instanceof Polygon && g.getGeometryN(k).getArea() > AREA_TOL)
					ans.addFace(f.groups != null && f.groups.length > 0 ? f.groups[0] : 0, f.plane, SubtractAction.loops((Polygon) g.getGeometryN(k), f.plane));
		}
		closed.forEach(SubtractAction::keepEdgeGroups);
		return models.stream().map(m -> closed.getOrDefault(m, m)).toList();
	}

	private static boolean samePlane(Plane3d a, Plane3d b)
	{
		double la = Math.sqrt(a.x * a.x + a.y * a.y + a.z * a.z), lb = Math.sqrt(b.x * b.x + b.y * b.y + b.z * b.z);
		// The planes are compared after dividing by the length of each normal, so (0,0,2,-4) and
		// (0,0,1,-2) match. Opposite normals, such as (0,0,-1,2), flip every sign and do not
		// match.
		return Math.abs(a.x / la - b.x / lb) < 1e-6 && Math.abs(a.y / la - b.y / lb) < 1e-6 && Math.abs(a.z / la - b.z / lb) < 1e-6
						&& Math.abs(a.w / la - b.w / lb) < 1e-6;
	}
}
