package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;

/**
 * Cuts room areas out of the other rooms of the model, as part of the open undo step (the caller holds
 * the write lock). Areas are compared from above: a face of a room loses the part a face of the cutter
 * covers, where the two lie within Z_TOL of each other in height.
 */
public class SubtractAction
{
	/** Largest height difference (m) between two overlapping faces for one to cut the other. */
	static final double Z_TOL = 0.5;
	private static final double AREA_TOL = 1e-9;
	private static final GeometryFactory GF = new GeometryFactory();

	private SubtractAction()
	{
	}

	/** Cuts cutter's area out of every other room it overlaps; each changed room goes to out. */
	public static void subtract(MerlinApp app, MerlinData md, int options, Consumer<? super EgressRoom> out, EgressRoom cutter)
	{
		subtract(app, md, options, c -> {}, (a, b) -> out.accept(b), List.of(cutter));
	}

	/**
	 * Cuts each of the rooms out of the other rooms of the model it overlaps. A room left without area
	 * is deleted (reported to removed); a room that is cut keeps its remaining part (reported to
	 * replaced as old and new room, here the same room).
	 */
	public static void subtract(MerlinApp app, MerlinData md, int options, Consumer<IEgressComp> removed, BiConsumer<EgressRoom, EgressRoom> replaced,
					Collection<EgressRoom> rooms)
	{
		for (EgressRoom cutter : rooms)
			for (EgressRoom r : new ArrayList<>(md.floors.flatten(EgressRoom.class)))
			{
				if (r == cutter || !r.getBounds().intersects(cutter.getBounds(), Z_TOL))
					continue;
				Model m = cut(r.getModel(), cutter.getModel());
				if (m == null)
					continue;
				if (m.getFaces().isEmpty() && md.hierarchy.getParent(r) instanceof Composite)
				{
					Undo.insertUndoEntry_add(md, List.of(r));
					((Composite<?>) md.hierarchy.getParent(r)).remove(r);
					removed.accept(r);
				}
				else
				{
					Undo.insertUndoEntry_restore(md, r);
					r.setModel(m);
					replaced.accept(r, r);
				}
			}
	}

	/** m without the parts cutter covers, or null when cutter covers none of it. */
	static Model cut(Model m, Model cutter)
	{
		boolean changed = false;
		List<Geometry> parts = new ArrayList<>();
		for (Face f : m.getFaces())
		{
			Geometry g = footprint(f);
			for (Face c : cutter.getFaces())
			{
				Geometry both = g.intersection(footprint(c));
				if (both.getArea() <= AREA_TOL)
					continue;
				Coordinate p = both.getInteriorPoint().getCoordinate();
				if (Math.abs(z(f.plane, p.x, p.y) - z(c.plane, p.x, p.y)) < Z_TOL)
				{
					g = g.difference(footprint(c));
					changed = true;
				}
			}
			parts.add(g);
		}
		if (!changed)
			return null;
		Model ans = new Model();
		int i = 0;
		for (Face f : m.getFaces())
		{
			Geometry g = parts.get(i++);
			for (int k = 0; k < g.getNumGeometries(); k++)
				if (g.getGeometryN(k) instanceof Polygon && g.getGeometryN(k).getArea() > AREA_TOL)
					ans.addFace(f.groups != null && f.groups.length > 0 ? f.groups[0] : 0, f.plane, loops((Polygon) g.getGeometryN(k), f.plane));
		}
		keepEdgeGroups(m, ans);
		return ans;
	}

	/** Edges of ans lying on an edge of old keep its groups, other edges of one face only are walls (group 1). */
	static void keepEdgeGroups(Model old, Model ans)
	{
		for (Edge e : ans.getEdges())
		{
			Edge o = old.getEdges().stream().filter(x -> onEdge(x, e.v1.loc) && onEdge(x, e.v2.loc)).findFirst().orElse(null);
			e.groups = o != null ? o.groups : e.faces.size() < 2 ? new int[] { 1 } : new int[0];
		}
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

	/** The face seen from above: its loops, what an even number of them encloses being a hole. */
	static Geometry footprint(Face f)
	{
		Geometry g = GF.createPolygon();
		if (Math.abs(f.plane.z) < 1e-9)
			return g;
		for (FaceLoop l : f.edgeLoops)
		{
			List<Vertex> vs = l.getVerts();
			if (vs.size() < 3)
				continue;
			Coordinate[] cs = new Coordinate[vs.size() + 1];
			for (int i = 0; i < vs.size(); i++)
				cs[i] = new Coordinate(vs.get(i).loc.x, vs.get(i).loc.y);
			cs[vs.size()] = cs[0];
			g = g.symDifference(GF.createPolygon(cs).buffer(0));
		}
		return g;
	}

	/** Height of the (non-vertical) plane above (x, y). */
	private static double z(Plane3d p, double x, double y)
	{
		return -(p.x * x + p.y * y + p.w) / p.z;
	}

	/** The polygon's rings, lifted onto the plane, as closed loops of segments. */
	static List<LineSeg3D> loops(Polygon poly, Plane3d p)
	{
		List<LineSeg3D> segs = new ArrayList<>();
		List<LineString> rings = new ArrayList<>();
		rings.add(poly.getExteriorRing());
		for (int i = 0; i < poly.getNumInteriorRing(); i++)
			rings.add(poly.getInteriorRingN(i));
		for (LineString r : rings)
		{
			Coordinate[] cs = r.getCoordinates();
			for (int i = 0; i + 1 < cs.length; i++)
				segs.add(new LineSeg3D(new Point3d(cs[i].x, cs[i].y, z(p, cs[i].x, cs[i].y)), new Point3d(cs[i + 1].x, cs[i + 1].y, z(p, cs[i + 1].x, cs[i + 1].y))));
		}
		return segs;
	}
}
