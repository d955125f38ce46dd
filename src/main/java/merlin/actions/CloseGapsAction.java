package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.buffer.BufferParameters;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.guiDialog;

/**
 * Context menu: closes the gaps narrower than a tolerance in the selected rooms' floors, as one undo
 * step. closeGaps does it for a model (also used when generating the model from BIM).
 */
public class CloseGapsAction extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new CloseGapsAction(), Intl.intl("Close &Gaps...,-,Close small gaps in the selected rooms"));

	private static final GeometryFactory GF = new GeometryFactory();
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
			double t = tol == null ? 0 : Double.parseDouble(tol.trim());
			if (t > 0)
				EnableAction.edit(data, Intl.intl("Close Gaps"), rooms, () -> rooms.forEach(r -> r.setModel(closeGaps(r.getModel(), t))));
		}
		catch (NumberFormatException e)
		{
			data.ui(() -> guiDialog.showInvalidEntryMessage(app.getMainFrame(), Intl.intl("Enter a positive number.")));
		}
	}

	/**
	 * The model with the gaps narrower than tolerance between or inside its faces of one plane filled
	 * (seen from above); each filled piece joins a face it touches. Edges lying on an old edge keep its
	 * groups, other edges of one face only are walls (group 1). The model itself when nothing changes.
	 */
	public static Model closeGaps(Model model, double tolerance)
	{
		List<Face> faces = new ArrayList<>(model.getFaces());
		List<Geometry> regions = new ArrayList<>();
		for (Face f : faces)
			regions.add(SubtractAction.footprint(f));
		boolean changed = false;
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
			Geometry gaps = org.locationtech.jts.operation.buffer.BufferOp.bufferOp(org.locationtech.jts.operation.buffer.BufferOp.bufferOp(union, tolerance / 2, bp), -tolerance / 2, bp)
							.difference(union);
			for (int g = 0; g < gaps.getNumGeometries(); g++)
			{
				Geometry gap = gaps.getGeometryN(g);
				if (gap.getArea() <= AREA_TOL)
					continue;
				for (int k : same)
					if (regions.get(k).distance(gap) <= 1e-6)
					{
						regions.set(k, regions.get(k).union(gap));
						changed = true;
						break;
					}
			}
		}
		if (!changed)
			return model;
		Model ans = new Model();
		for (int i = 0; i < faces.size(); i++)
		{
			Face f = faces.get(i);
			Geometry g = regions.get(i);
			if (g.isEmpty())
				for (FaceLoop l : f.edgeLoops)
					ans.addPolygonFace(f.groups != null && f.groups.length > 0 ? f.groups[0] : 0, f.plane, l.getVerts().stream().map(v -> v.loc).toArray(Point3d[]::new));
			for (int k = 0; k < g.getNumGeometries(); k++)
				if (g.getGeometryN(k) instanceof Polygon && g.getGeometryN(k).getArea() > AREA_TOL)
					ans.addFace(f.groups != null && f.groups.length > 0 ? f.groups[0] : 0, f.plane, SubtractAction.loops((Polygon) g.getGeometryN(k), f.plane));
		}
		for (Edge e : ans.getEdges())
		{
			Edge old = model.getEdges().stream().filter(o -> onEdge(o, e.v1.loc) && onEdge(o, e.v2.loc)).findFirst().orElse(null);
			e.groups = old != null ? old.groups : e.faces.size() < 2 ? new int[] { 1 } : new int[0];
		}
		return ans;
	}

	private static boolean onEdge(Edge e, Point3d p)
	{
		Vector3d d = new Vector3d(), q = new Vector3d();
		d.sub(e.v2.loc, e.v1.loc);
		q.sub(p, e.v1.loc);
		double t = d.lengthSquared() == 0 ? 0 : Math.max(0, Math.min(1, q.dot(d) / d.lengthSquared()));
		q.scaleAdd(-t, d, q);
		return q.length() < 1e-6;
	}

	private static boolean samePlane(Plane3d a, Plane3d b)
	{
		double la = Math.sqrt(a.x * a.x + a.y * a.y + a.z * a.z), lb = Math.sqrt(b.x * b.x + b.y * b.y + b.z * b.z);
		return Math.abs(a.x / la - b.x / lb) < 1e-6 && Math.abs(a.y / la - b.y / lb) < 1e-6 && Math.abs(a.z / la - b.z / lb) < 1e-6
						&& Math.abs(a.w / la - b.w / lb) < 1e-6;
	}
}
