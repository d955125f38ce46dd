// Replacement for the maker's non-manifold topology type Model: written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.locationtech.jts.algorithm.Distance;
import org.locationtech.jts.algorithm.InteriorPointArea;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.locate.SimplePointInAreaLocator;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Location;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.index.strtree.STRtree;
import org.locationtech.jts.noding.NodedSegmentString;
import org.locationtech.jts.noding.Noder;
import org.locationtech.jts.noding.SegmentString;
import org.locationtech.jts.noding.snapround.SnapRoundingNoder;
import org.locationtech.jts.operation.overlayng.OverlayNG;
import org.locationtech.jts.operation.overlayng.OverlayNGRobust;
import org.locationtech.jts.operation.polygonize.Polygonizer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * A model of planar faces joined by shared straight edges and vertices, each carrying group ids.
 * Every change that adds geometry imprints it: all the lines lying in one plane (face outlines, edges,
 * new outlines and segments, and the lines where a new face crosses faces of other planes) are noded
 * and split into the smallest regions (the 2D work is done by JTS in the plane's own frame). Each
 * region inside some face or new face becomes a face holding the union of their groups; lines inside a
 * face split it or stay inside it, lines outside all faces dangle. Reading is safe from several threads
 * at once; changing is not.
 */
public class Model implements Cloneable, Serializable
{
	/**
	 * Noding snaps a plane's 2D coordinates to a GRID, so lines passing closer than half a cell to a
	 * node meet it. Points closer than VTOL are one vertex: under a cell, so distinct nodes stay apart,
	 * but over the half diagonal, so an existing vertex is found again from its snapped node. ON is the
	 * distance within which a point lies on a plane (a node snapped in a crossing plane stays on it);
	 * TOL is the tolerance of coplanarity.
	 */
	static final double TOL = 1e-6, GRID = 1e-5, VTOL = 0.8 * GRID, ON = 1.5 * GRID, CELL = 1e-4;
	static final GeometryFactory GF = new GeometryFactory();
	static final PrecisionModel PM = new PrecisionModel(1 / GRID);

	private LinkedHashSet<Face> faces = new LinkedHashSet<>();
	private LinkedHashSet<Edge> edges = new LinkedHashSet<>();
	private LinkedHashSet<Vertex> verts = new LinkedHashSet<>();
	private List<Frame> frames = new ArrayList<>();
	private transient Map<Long, List<Vertex>> vindex;

	public Collection<Face> getFaces()
	{
		return faces;
	}

	public List<Face> getFaces(int group)
	{
		List<Face> out = new ArrayList<>();
		for (Face f : faces)
		{
			if (f.partOfGroup(group))
				out.add(f);
		}
		return out;
	}

	public Collection<Edge> getEdges()
	{
		return edges;
	}

	public List<Edge> getEdges(int group)
	{
		List<Edge> out = new ArrayList<>();
		for (Edge e : edges)
		{
			if (e.partOfGroup(group))
				out.add(e);
		}
		return out;
	}

	public Collection<Vertex> getVerts()
	{
		return verts;
	}

	public AABox getBoundingBox()
	{
		AABox b = new AABox();
		for (Vertex v : verts)
			b.add(v.loc);
		return b;
	}

	public List<Face> findFaces(AABox box)
	{
		return findFaces(b -> box.intersects(b, TOL) ? Containment.INTERSECTS : Containment.OUTSIDE);
	}

	/** Faces whose bounds the test does not find outside. */
	public List<Face> findFaces(ITest<AABox> test)
	{
		List<Face> out = new ArrayList<>();
		for (Face f : faces)
		{
			if (test.test(f.getBounds()) != Containment.OUTSIDE)
				out.add(f);
		}
		return out;
	}

	public List<Edge> findEdges(AABox box)
	{
		return findEdge(b -> box.intersects(b, TOL) ? Containment.INTERSECTS : Containment.OUTSIDE);
	}

	public List<Edge> findEdge(ITest<AABox> test)
	{
		List<Edge> out = new ArrayList<>();
		for (Edge e : edges)
		{
			if (test.test(new AABox(new Point3d[]{e.v1.loc, e.v2.loc})) != Containment.OUTSIDE)
				out.add(e);
		}
		return out;
	}

	/** A point inside the face (not on its edges), or null. */
	public Point3d findPointInFace(Face f)
	{
		Coordinate c = f.region.isEmpty() ? null : InteriorPointArea.getInteriorPoint(f.region);
		return c == null ? null : f.fr.to3(c);
	}

	/** A random point inside the face drawn with rand, or null when none is hit. */
	public Point3d findRandomPointInFace(Face f, Random rand)
	{
		Envelope e = f.region.getEnvelopeInternal();
		for (int i = 0; i < 1000 && !e.isNull(); ++i)
		{
			Coordinate c = new Coordinate(e.getMinX() + rand.nextDouble() * e.getWidth(), e.getMinY() + rand.nextDouble() * e.getHeight());
			if (SimplePointInAreaLocator.locate(c, f.region) == Location.INTERIOR)
				return f.fr.to3(c);
		}
		return null;
	}

	public boolean addPolygonFace(int group, Plane3d p, Point3d... pts)
	{
		List<LineSeg3D> ring = new ArrayList<>();
		for (int i = 0; i < pts.length; ++i)
			ring.add(new LineSeg3D(pts[i], pts[(i + 1) % pts.length]));
		return addFace(group, p, ring);
	}

	/**
	 * Adds the face of plane p bounded by the curves (one or more closed loops, each in order; what
	 * an even number of loops encloses is a hole). Its outline edges carry the group too, and so do the lines
	 * where it crosses faces of other planes. False when it has no area.
	 */
	public boolean addFace(int group, Plane3d p, Collection<? extends IParametric3D> loop)
	{
		if (p.getNormal().lengthSquared() < 1e-20)
			return false;
		Frame fr = frameOf(p);
		Geometry region = GF.createPolygon();
		List<Coordinate> ring = new ArrayList<>();
		for (IParametric3D c : loop)
		{
			Coordinate a = fr.to2(c.get(0)), b = fr.to2(c.get(1));
			if (!ring.isEmpty() && ring.get(ring.size() - 1).distance(a) > VTOL)
			{
				region = xor(region, ring);
				ring.clear();
			}
			if (ring.isEmpty())
				ring.add(a);
			ring.add(b);
			if (ring.size() > 3 && b.distance(ring.get(0)) <= VTOL)
			{
				region = xor(region, ring);
				ring.clear();
			}
		}
		region = xor(region, ring);
		if (region.getArea() < 1e-12)
			return false;
		int[] g = {group};
		imprint(Arrays.asList(new NF(new Plane3d(p), g, g, region, fr)), Collections.emptyList());
		return true;
	}

	public void addEdge(int group, LineSeg3D seg)
	{
		addEdges(group, Arrays.asList(seg));
	}

	/** Imprints the curves as straight edges of the group. */
	public void addEdges(int group, Collection<? extends IParametric3D> curves)
	{
		List<NS> nss = new ArrayList<>();
		for (IParametric3D c : curves)
		{
			nss.add(new NS(c.get(0), c.get(1), new int[]{group}));
		}
		imprint(Collections.emptyList(), nss);
	}

	/** Copies a face of another model in, with its groups plus extra; its edges keep their groups. */
	public void addFace(Face f, int[] extra)
	{
		copyIn(Arrays.asList(f), extra, Collections.emptyList());
	}

	/** Copies faces, edges and vertices of another model in, joining them with what is here. */
	public void add(Collection<Face> fs, Collection<Edge> es, Collection<Vertex> vs)
	{
		copyIn(fs, new int[0], es);
		for (Vertex v : vs)
			vertex(v.loc);
	}

	private void copyIn(Collection<Face> fs, int[] extra, Collection<Edge> es)
	{
		List<NF> nfs = new ArrayList<>();
		Set<Edge> all = new LinkedHashSet<>(es);
		for (Face f : fs)
		{
			Frame fr = frameOf(f.plane);
			Geometry r = regionOf(f, fr);
			nfs.add(new NF(new Plane3d(f.plane), NmtUtil.union(f.groups, extra), new int[0], r.isValid() ? r : GeometryFixer.fix(r), fr));
			for (FaceLoop l : f.edgeLoops)
			{
				for (EdgeUse u : l.edges)
					all.add(u.edge);
			}
		}
		List<NS> nss = new ArrayList<>();
		for (Edge e : all)
			nss.add(new NS(e.v1.loc, e.v2.loc, e.groups));
		imprint(nfs, nss);
	}

	/** Removes the face; with delEdges its edges left without faces go too, and with delVerts their bare vertices. */
	public void deleteFace(Face f, boolean delEdges, boolean delVerts)
	{
		if (!faces.remove(f))
			return;
		for (FaceLoop l : f.edgeLoops)
		{
			for (EdgeUse u : l.edges)
			{
				u.edge.faces.remove(f);
				if (delEdges && u.edge.faces.isEmpty())
					deleteEdge(u.edge, delVerts);
			}
		}
	}

	/** Removes an edge no face uses; with delVerts its vertices go too when left bare. */
	public void deleteEdge(Edge e, boolean delVerts)
	{
		if (!edges.remove(e))
			return;
		for (Vertex v : new Vertex[]{e.v1, e.v2})
		{
			v.edges.remove(e);
			if (delVerts && v.edges.isEmpty())
				verts.remove(v);
		}
	}

	public void deleteVertex(Vertex v)
	{
		verts.remove(v);
	}

	/** Removes the edge and joins the faces on its sides into one (with one face, as removeEdgeFromFace). */
	public void removeEdgeFromFaces(Edge e)
	{
		if (e.faces.size() < 2 || !edges.contains(e))
		{
			removeEdgeFromFace(e);
			return;
		}
		List<Face> fs = new ArrayList<>(e.faces);
		Set<Edge> es = new LinkedHashSet<>();
		for (Face f : fs)
		{
			for (FaceLoop l : f.edgeLoops)
			{
				for (EdgeUse u : l.edges)
					es.add(u.edge);
			}
		}
		es.remove(e);
		deleteEdge(e, false);
		Map<Edge, List<Edge>> replaced = new HashMap<>();
		process(fs.get(0).fr, fs, es, Collections.emptyList(), Collections.emptyList(), replaced);
		finish(replaced);
		if (faces.containsAll(fs))
		{
			// the faces could not be joined: the edge stays
			edges.add(e);
			e.v1.edges.add(e);
			e.v2.edges.add(e);
			fs.forEach(f -> link(f, true));
		}
	}

	/** Removes an edge lying inside its face; an edge bounding its face stays. */
	public void removeEdgeFromFace(Edge e)
	{
		for (Face f : e.faces)
			f.edgeLoops.removeIf(l -> !l.isRing() && l.edges.get(0).edge == e);
		e.faces.removeIf(f -> f.getUses(e).isEmpty());
		if (e.faces.isEmpty())
			deleteEdge(e, true);
	}

	public void removeVertexFromFace(Vertex v)
	{
		v.face = null;
		if (v.edges.isEmpty())
			verts.remove(v);
	}

	/** Joins the two edges at each vertex that has exactly two into one edge, and drops the vertex. */
	public void removeVerticesFromEdges(List<Vertex> vs)
	{
		for (Vertex v : vs)
		{
			if (v.edges.size() != 2)
				continue;
			Edge e1 = v.edges.get(0), e2 = v.edges.get(1);
			Vertex far = e2.other(v);
			if (far == e1.other(v))
				continue;
			// e1 keeps its direction and now reaches far; the uses of e2 go
			if (e1.v1 == v)
				e1.v1 = far;
			else
				e1.v2 = far;
			e1.reshape();
			e1.groups = NmtUtil.union(e1.groups, e2.groups);
			far.edges.remove(e2);
			far.edges.add(e1);
			edges.remove(e2);
			verts.remove(v);
			v.edges.clear();
			for (Face f : e2.faces)
				f.edgeLoops.removeIf(l -> l.edges.removeIf(u -> u.edge == e2) && l.edges.isEmpty());
		}
	}

	/** Moves every vertex by m; face planes follow their outer rings. */
	public void transform(ITransform t, Matrix4d m)
	{
		for (Vertex v : verts)
			m.transform(v.loc);
		for (Edge e : edges)
			e.reshape();
		frames.clear();
		vindex = null;
		for (Face f : faces)
		{
			FaceLoop outer = f.outerLoop();
			f.plane = outer == null ? f.plane.transformBy(m)
					: new Plane3d(true, outer.getVerts().stream().map(v -> v.loc).toArray(Point3d[]::new));
			f.fr = frameOf(f.plane);
			setGeom(f);
		}
	}

	@Override
	public Model clone()
	{
		Model m = new Model();
		Map<Object, Object> map = new IdentityHashMap<>();
		for (Vertex v : verts)
		{
			Vertex c = new Vertex(new Point3d(v.loc));
			c.groups = v.groups;
			m.verts.add(c);
			map.put(v, c);
		}
		for (Edge e : edges)
		{
			Edge c = new Edge((Vertex) map.get(e.v1), (Vertex) map.get(e.v2), e.groups);
			m.edges.add(c);
			map.put(e, c);
		}
		for (Face f : faces)
		{
			Face c = new Face(f.groups, new Plane3d(f.plane));
			c.fr = f.fr;
			c.region = f.region;
			c.box = f.box;
			for (FaceLoop l : f.edgeLoops)
			{
				FaceLoop cl = new FaceLoop();
				for (EdgeUse u : l.edges)
					cl.edges.add(new EdgeUse((Edge) map.get(u.edge), u.orient));
				c.edgeLoops.add(cl);
			}
			m.faces.add(c);
		}
		m.frames.addAll(frames);
		m.relink();
		return m;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		for (Vertex v : verts)
			v.edges = new ArrayList<>();
		for (Edge e : edges)
		{
			e.faces = new ArrayList<>();
			e.reshape();
			e.v1.edges.add(e);
			e.v2.edges.add(e);
		}
		relink();
	}

	/** A plane's 2D frame: unit normal n (pointing up where it can) with n.p + w = 0, and axes u, v. */
	static final class Frame implements Serializable
	{
		final Vector3d n, u, v = new Vector3d();
		final double w;

		Frame(Plane3d p)
		{
			n = p.getNormal();
			double len = n.length(), d = p.w / len;
			n.scale(1 / len);
			if (n.z < 0 || n.z == 0 && (n.y < 0 || n.y == 0 && n.x < 0))
			{
				n.negate();
				d = -d;
			}
			w = d;
			u = Math.abs(n.z) >= Math.max(Math.abs(n.x), Math.abs(n.y)) ? new Vector3d(1, 0, 0) : new Vector3d(0, 0, 1);
			u.scaleAdd(-n.dot(u), n, u);
			u.normalize();
			v.cross(n, u);
		}

		boolean same(Plane3d p)
		{
			double s = Math.sqrt(p.x * p.x + p.y * p.y + p.z * p.z);
			s = p.x * n.x + p.y * n.y + p.z * n.z < 0 ? -s : s;
			return Math.abs(p.x / s - n.x) < TOL && Math.abs(p.y / s - n.y) < TOL && Math.abs(p.z / s - n.z) < TOL
					&& Math.abs(p.w / s - w) < TOL;
		}

		boolean on(Point3d p)
		{
			return Math.abs(n.x * p.x + n.y * p.y + n.z * p.z + w) < ON;
		}

		Coordinate to2(Point3d p)
		{
			return new Coordinate(u.x * p.x + u.y * p.y + u.z * p.z, v.x * p.x + v.y * p.y + v.z * p.z);
		}

		Point3d to3(Coordinate c)
		{
			return new Point3d(c.x * u.x + c.y * v.x - w * n.x, c.x * u.y + c.y * v.y - w * n.y, c.x * u.z + c.y * v.z - w * n.z);
		}
	}

	/** A face to add: its region in fr; egroups go to its outline and crossing edges. */
	private static final class NF
	{
		final Plane3d plane;
		final int[] groups, egroups;
		final Geometry region;
		final Frame fr;

		NF(Plane3d plane, int[] groups, int[] egroups, Geometry region, Frame fr)
		{
			this.plane = plane;
			this.groups = groups;
			this.egroups = egroups;
			this.region = region;
			this.fr = fr;
		}
	}

	/** A segment to add. */
	private static final class NS
	{
		final Point3d a, b;
		final int[] groups;

		NS(Point3d a, Point3d b, int[] groups)
		{
			this.a = new Point3d(a);
			this.b = new Point3d(b);
			this.groups = groups;
		}
	}

	/** A source line of a plane's noding, in 2D, with the groups it hands on and the edge it was. */
	private static final class Src
	{
		final Coordinate a, b;
		final int[] groups;
		final Edge edge;

		Src(Coordinate a, Coordinate b, int[] groups, Edge edge)
		{
			this.a = a;
			this.b = b;
			this.groups = groups;
			this.edge = edge;
		}
	}

	private Frame frameOf(Plane3d p)
	{
		for (Frame f : frames)
		{
			if (f.same(p))
				return f;
		}
		Frame f = new Frame(p);
		frames.add(f);
		return f;
	}

	/** Even-odd: the ring's area toggles what is already in g. */
	private static Geometry xor(Geometry g, List<Coordinate> ring)
	{
		if (ring.size() < 3)
			return g;
		List<Coordinate> c = new ArrayList<>(ring);
		if (c.get(0).distance(c.get(c.size() - 1)) <= VTOL)
			c.remove(c.size() - 1);
		c.add(c.get(0));
		if (c.size() < 4)
			return g;
		Geometry p = GF.createPolygon(c.toArray(new Coordinate[0]));
		p = p.isValid() ? p : GeometryFixer.fix(p);
		return g.isEmpty() ? p : OverlayNGRobust.overlay(g, p, OverlayNG.SYMDIFFERENCE);
	}

	/** The region bounded by the face's rings, in fr. */
	static Polygon regionOf(Face f, Frame fr)
	{
		List<LinearRing> rings = new ArrayList<>();
		for (FaceLoop l : f.edgeLoops)
		{
			if (l.isRing())
			{
				Coordinate[] c = new Coordinate[l.edges.size() + 1];
				for (int i = 0; i < l.edges.size(); ++i)
					c[i] = fr.to2(l.edges.get(i).v1().loc);
				c[c.length - 1] = c[0];
				rings.add(GF.createLinearRing(c));
			}
		}
		Polygon p = rings.isEmpty() ? GF.createPolygon()
				: GF.createPolygon(rings.get(0), rings.subList(1, rings.size()).toArray(new LinearRing[0]));
		p.getEnvelopeInternal();
		return p;
	}

	private static Polygon regionIn(Face f, Frame fr)
	{
		return f.fr == fr ? f.region : regionOf(f, fr);
	}

	private void setGeom(Face f)
	{
		f.region = regionOf(f, f.fr);
		AABox b = new AABox();
		for (FaceLoop l : f.edgeLoops)
		{
			for (EdgeUse u : l.edges)
			{
				b.add(u.edge.v1.loc);
				b.add(u.edge.v2.loc);
			}
		}
		f.box = b;
	}

	private void buildIndex()
	{
		vindex = new HashMap<>();
		for (Vertex v : verts)
			index(v);
	}

	private void index(Vertex v)
	{
		long k = key((long) Math.floor(v.loc.x / CELL), (long) Math.floor(v.loc.y / CELL), (long) Math.floor(v.loc.z / CELL));
		vindex.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
	}

	private static long key(long i, long j, long k)
	{
		return i * 73856093L ^ j * 19349663L ^ k * 83492791L;
	}

	/** The vertex within VTOL of p, made when there is none. */
	private Vertex vertex(Point3d p)
	{
		if (vindex == null)
			buildIndex();
		long x = (long) Math.floor(p.x / CELL), y = (long) Math.floor(p.y / CELL), z = (long) Math.floor(p.z / CELL);
		for (long i = x - 1; i <= x + 1; ++i)
		{
			for (long j = y - 1; j <= y + 1; ++j)
			{
				for (long k = z - 1; k <= z + 1; ++k)
				{
					for (Vertex v : vindex.getOrDefault(key(i, j, k), Collections.emptyList()))
					{
						if (v.loc.distance(p) < VTOL && verts.contains(v))
							return v;
					}
				}
			}
		}
		Vertex v = new Vertex(new Point3d(p));
		verts.add(v);
		index(v);
		return v;
	}

	/** The edge joining a and b, made when there is none; null when a is b. */
	private Edge edge(Vertex a, Vertex b)
	{
		if (a == b)
			return null;
		for (Edge e : a.edges)
		{
			if (e.other(a) == b)
				return e;
		}
		Edge e = new Edge(a, b, new int[0]);
		edges.add(e);
		return e;
	}

	private void imprint(List<NF> nfs, List<NS> nss)
	{
		nss = new ArrayList<>(nss);
		// where an added face (not a copy) crosses a face of another plane, both get the crossing line
		for (NF a : nfs)
		{
			AABox ab = new AABox();
			for (Coordinate c : a.region.getEnvelope().getCoordinates())
				ab.add(a.fr.to3(c));
			for (Face f : a.egroups.length == 0 ? Collections.<Face>emptyList() : faces)
			{
				if (f.fr != a.fr && f.box.intersects(ab, TOL))
					cut(a.fr, a.region, f.fr, f.region, a.egroups, nss);
			}
		}
		Map<Frame, List<NS>> byFrame = new LinkedHashMap<>();
		for (NF n : nfs)
			byFrame.computeIfAbsent(n.fr, k -> new ArrayList<>());
		for (NS s : nss)
		{
			boolean on = false;
			for (Frame fr : frames)
			{
				if (fr.on(s.a) && fr.on(s.b))
				{
					byFrame.computeIfAbsent(fr, k -> new ArrayList<>()).add(s);
					on = true;
				}
			}
			Edge e = on ? null : edge(vertex(s.a), vertex(s.b));
			if (e != null)
				e.groups = NmtUtil.union(e.groups, s.groups);
		}
		// a segment already made into edges in one plane reaches the next plane as those edges
		Map<Edge, List<Edge>> replaced = new HashMap<>();
		Set<NS> done = new HashSet<>();
		for (Map.Entry<Frame, List<NS>> en : byFrame.entrySet())
		{
			Frame fr = en.getKey();
			List<NF> fn = new ArrayList<>();
			Envelope env = new Envelope();
			for (NF n : nfs)
			{
				if (n.fr == fr)
				{
					fn.add(n);
					env.expandToInclude(n.region.getEnvelopeInternal());
				}
			}
			for (NS s : en.getValue())
			{
				env.expandToInclude(fr.to2(s.a));
				env.expandToInclude(fr.to2(s.b));
			}
			env.expandBy(10 * VTOL);
			AABox near = new AABox();
			for (Coordinate c : GF.toGeometry(env).getCoordinates())
				near.add(fr.to3(c));
			List<Face> old = new ArrayList<>();
			Set<Edge> oldE = new LinkedHashSet<>();
			for (Face f : faces)
			{
				if (f.fr == fr && env.intersects(f.region.getEnvelopeInternal()))
				{
					old.add(f);
					for (FaceLoop l : f.edgeLoops)
					{
						for (EdgeUse u : l.edges)
							oldE.add(u.edge);
					}
				}
			}
			for (Edge e : edges)
			{
				if (near.intersects(new AABox(e.v1.loc, e.v1.loc).add(e.v2.loc), 10 * VTOL) && fr.on(e.v1.loc) && fr.on(e.v2.loc)
						&& env.intersects(new Envelope(fr.to2(e.v1.loc), fr.to2(e.v2.loc))))
				{
					oldE.add(e);
				}
			}
			List<NS> fs = new ArrayList<>(en.getValue());
			fs.removeAll(done);
			done.addAll(fs);
			process(fr, old, oldE, fn, fs, replaced);
		}
		finish(replaced);
	}

	/** Adds to out the parts of the line where planes fa and fb meet lying in both regions. */
	private static void cut(Frame fa, Geometry ra, Frame fb, Geometry rb, int[] groups, List<NS> out)
	{
		Vector3d d = new Vector3d();
		d.cross(fa.n, fb.n);
		if (d.length() < 1e-9)
			return;
		d.normalize();
		double c = fa.n.dot(fb.n), det = 1 - c * c;
		Point3d p0 = new Point3d();
		p0.scaleAdd((-fa.w + fb.w * c) / det, fa.n, p0);
		p0.scaleAdd((-fb.w + fa.w * c) / det, fb.n, p0);
		for (double[] x : clip(fa, ra, p0, d))
		{
			for (double[] y : clip(fb, rb, p0, d))
			{
				double t0 = Math.max(x[0], y[0]), t1 = Math.min(x[1], y[1]);
				if (t1 - t0 > VTOL)
				{
					Point3d a = new Point3d(p0), b = new Point3d(p0);
					a.scaleAdd(t0, d, a);
					b.scaleAdd(t1, d, b);
					out.add(new NS(a, b, groups));
				}
			}
		}
	}

	/** The parameter intervals of the line p0 + t d (lying in fr's plane) inside region r. */
	private static List<double[]> clip(Frame fr, Geometry r, Point3d p0, Vector3d d)
	{
		List<double[]> out = new ArrayList<>();
		Envelope e = r.getEnvelopeInternal();
		if (e.isNull())
			return out;
		Coordinate o = fr.to2(p0);
		double dx = d.dot(fr.u), dy = d.dot(fr.v), reach = e.getDiameter() + e.centre().distance(o) + 1;
		LineString l = GF.createLineString(new Coordinate[]{new Coordinate(o.x - reach * dx, o.y - reach * dy),
			new Coordinate(o.x + reach * dx, o.y + reach * dy)});
		Geometry x = OverlayNGRobust.overlay(r, l, OverlayNG.INTERSECTION);
		for (int i = 0; i < x.getNumGeometries(); ++i)
		{
			if (x.getGeometryN(i) instanceof LineString && !x.getGeometryN(i).isEmpty())
			{
				Coordinate[] cs = x.getGeometryN(i).getCoordinates();
				double t0 = (cs[0].x - o.x) * dx + (cs[0].y - o.y) * dy;
				double t1 = (cs[cs.length - 1].x - o.x) * dx + (cs[cs.length - 1].y - o.y) * dy;
				out.add(new double[]{Math.min(t0, t1), Math.max(t0, t1)});
			}
		}
		return out;
	}

	/**
	 * Rebuilds the faces old of plane fr from the noding of the edges oldE, the segments nss and the
	 * outlines of the new faces nfs. Old edges that were split are removed and listed in replaced with
	 * their pieces.
	 */
	private void process(Frame fr, List<Face> old, Collection<Edge> oldE, List<NF> nfs, List<NS> nss,
			Map<Edge, List<Edge>> replaced)
	{
		// a node at the snapped place of an old vertex is that vertex; other nodes are looked up or made
		Map<Coordinate, Vertex> known = new HashMap<>();
		Function<Coordinate, Vertex> at = c -> known.containsKey(c) ? known.get(c) : vertex(fr.to3(c));
		List<Src> src = new ArrayList<>();
		for (Edge e : oldE)
		{
			src.add(new Src(fr.to2(e.v1.loc), fr.to2(e.v2.loc), e.groups, e));
			for (Vertex v : new Vertex[]{e.v1, e.v2})
			{
				Coordinate c = fr.to2(v.loc);
				PM.makePrecise(c);
				known.putIfAbsent(c, v);
			}
		}
		for (NS s : nss)
			src.add(new Src(fr.to2(s.a), fr.to2(s.b), s.groups, null));
		for (NF n : nfs)
		{
			for (int i = 0; i < n.region.getNumGeometries(); ++i)
			{
				Polygon p = (Polygon) n.region.getGeometryN(i);
				for (int k = -1; k < p.getNumInteriorRing(); ++k)
				{
					Coordinate[] c = (k < 0 ? p.getExteriorRing() : p.getInteriorRingN(k)).getCoordinates();
					for (int j = 0; j + 1 < c.length; ++j)
						src.add(new Src(c[j], c[j + 1], n.egroups, null));
				}
			}
		}
		STRtree tree = new STRtree();
		List<SegmentString> lines = new ArrayList<>();
		for (Src s : src)
		{
			lines.add(new NodedSegmentString(new Coordinate[]{s.a.copy(), s.b.copy()}, null));
			tree.insert(new Envelope(s.a, s.b), s);
		}
		Noder noder = new SnapRoundingNoder(PM);
		noder.computeNodes(lines);
		Map<List<Double>, Coordinate[]> noded = new LinkedHashMap<>();
		for (Object o : noder.getNodedSubstrings())
		{
			Coordinate[] c = ((SegmentString) o).getCoordinates();
			for (int j = 0; j + 1 < c.length; ++j)
			{
				Coordinate a = c[j], b = c[j + 1];
				int k = a.compareTo(b);
				if (k != 0)
				{
					noded.putIfAbsent(k < 0 ? Arrays.asList(a.x, a.y, b.x, b.y) : Arrays.asList(b.x, b.y, a.x, a.y), new Coordinate[]{a, b});
				}
			}
		}
		// the noded pieces become edges, taking the groups of the sources they lie on
		// the regions are those of the resulting edges, placed at their vertices
		Polygonizer pz = new Polygonizer();
		Map<Coordinate, Vertex> pos = new HashMap<>();
		Function<Vertex, Coordinate> place = v -> {
			Coordinate c = fr.to2(v.loc);
			pos.putIfAbsent(c, v);
			return c;
		};
		Map<Edge, Coordinate> segE = new LinkedHashMap<>();
		Map<Edge, List<Edge>> cover = new HashMap<>();
		for (Coordinate[] c : noded.values())
		{
			Edge e = edge(at.apply(c[0]), at.apply(c[1]));
			if (e == null)
				continue;
			Coordinate m = new Coordinate((c[0].x + c[1].x) / 2, (c[0].y + c[1].y) / 2);
			Envelope q = new Envelope(m);
			q.expandBy(GRID);
			for (Object o : tree.query(q))
			{
				Src s = (Src) o;
				if (Distance.pointToSegment(m, s.a, s.b) < GRID)
				{
					e.groups = NmtUtil.union(e.groups, s.groups);
					if (s.edge != null && s.edge != e && !cover.computeIfAbsent(s.edge, k -> new ArrayList<>()).contains(e))
						cover.get(s.edge).add(e);
				}
			}
			if (!segE.containsKey(e))
			{
				Coordinate a = place.apply(e.v1), b = place.apply(e.v2);
				pz.add(GF.createLineString(new Coordinate[]{a, b}));
				segE.put(e, new Coordinate((a.x + b.x) / 2, (a.y + b.y) / 2));
			}
		}
		for (Edge e : oldE)
		{
			if (!segE.containsKey(e) && edges.contains(e))
			{
				replaced.put(e, cover.getOrDefault(e, new ArrayList<>()));
				deleteEdge(e, false);
			}
		}
		// each smallest region inside an old or new face becomes a face
		old.forEach(f -> link(f, false));
		Function<Coordinate, Vertex> placed = c -> pos.containsKey(c) ? pos.get(c) : at.apply(c);
		List<Face> made = new ArrayList<>();
		STRtree polys = new STRtree();
		for (Object o : pz.getPolygons())
		{
			Polygon p = (Polygon) o;
			Coordinate ip = InteriorPointArea.getInteriorPoint(p);
			int[] g = new int[0];
			Plane3d pl = null;
			Face only = null;
			int n = 0;
			for (Face f : old)
			{
				Polygon r = regionIn(f, fr);
				if (r.getEnvelopeInternal().contains(ip) && SimplePointInAreaLocator.locate(ip, r) != Location.EXTERIOR)
				{
					g = NmtUtil.union(g, f.groups);
					pl = pl == null ? f.plane : pl;
					only = f;
					++n;
				}
			}
			for (NF nf : nfs)
			{
				if (nf.region.getEnvelopeInternal().contains(ip) && SimplePointInAreaLocator.locate(ip, nf.region) != Location.EXTERIOR)
				{
					g = NmtUtil.union(g, nf.groups);
					pl = pl == null ? nf.plane : pl;
					n += 2;
				}
			}
			if (pl == null)
				continue;
			Face f = n == 1 && Math.abs(only.getArea() - p.getArea()) < 1e-5 * (1 + p.getLength()) && !made.contains(only)
					? only : new Face(g, new Plane3d(pl));
			f.edgeLoops.clear();
			boolean ccw = f.plane.x * fr.n.x + f.plane.y * fr.n.y + f.plane.z * fr.n.z > 0;
			addRing(f, placed, p.getExteriorRing().getCoordinates(), ccw);
			for (int k = 0; k < p.getNumInteriorRing(); ++k)
				addRing(f, placed, p.getInteriorRingN(k).getCoordinates(), !ccw);
			polys.insert(p.getEnvelopeInternal(), new Object[]{p, f});
			made.add(f);
		}
		// pieces inside a region lie inside its face
		for (Map.Entry<Edge, Coordinate> se : segE.entrySet())
		{
			for (Object o : polys.query(new Envelope(se.getValue())))
			{
				Object[] pf = (Object[]) o;
				// (a piece on the region's outline, its midpoint rounded just inside, is not inside)
				if (SimplePointInAreaLocator.locate(se.getValue(), (Polygon) pf[0]) == Location.INTERIOR
						&& !((Polygon) pf[0]).getBoundary().isWithinDistance(GF.createPoint(se.getValue()), GRID))
				{
					FaceLoop l = new FaceLoop();
					l.edges.add(new EdgeUse(se.getKey(), true));
					l.edges.add(new EdgeUse(se.getKey(), false));
					((Face) pf[1]).edgeLoops.add(l);
				}
			}
		}
		// an old face whose inside no region covers (its outline did not close) is kept as it was
		for (Face f : old)
		{
			Polygon r = regionIn(f, fr);
			Coordinate ip = r.isEmpty() ? null : InteriorPointArea.getInteriorPoint(r);
			if (ip == null || polys.query(new Envelope(ip)).stream().anyMatch(o -> SimplePointInAreaLocator.locate(ip, (Polygon) ((Object[]) o)[0]) != Location.EXTERIOR))
				faces.remove(f);
			else
				link(f, true);
		}
		for (Face f : made)
		{
			faces.add(f);
			f.fr = fr;
			setGeom(f);
			link(f, true);
		}
	}

	private void addRing(Face f, Function<Coordinate, Vertex> at, Coordinate[] c, boolean ccw)
	{
		if (Orientation.isCCW(c) != ccw)
		{
			c = c.clone();
			Collections.reverse(Arrays.asList(c));
		}
		FaceLoop l = new FaceLoop();
		Vertex first = at.apply(c[0]), prev = first;
		for (int i = 1; i < c.length; ++i)
		{
			Vertex v = i == c.length - 1 ? first : at.apply(c[i]);
			Edge e = edge(prev, v);
			if (e != null)
			{
				addUse(l.edges, e, e.v1 == prev);
				prev = v;
			}
		}
		if (l.isRing())
			f.edgeLoops.add(l);
	}

	/** Puts the pieces in place of split edges in the faces that still use them. */
	private void finish(Map<Edge, List<Edge>> replaced)
	{
		Set<Face> users = new LinkedHashSet<>();
		replaced.keySet().forEach(e -> users.addAll(e.faces));
		users.retainAll(faces);
		for (Face f : users)
		{
			link(f, false);
			List<FaceLoop> loops = new ArrayList<>();
			for (FaceLoop l : f.edgeLoops)
			{
				List<EdgeUse> uses = new ArrayList<>();
				for (EdgeUse u : l.edges)
					expand(u.edge, u.orient, replaced, uses);
				if (l.isRing())
				{
					l.edges.clear();
					l.edges.addAll(uses);
					loops.add(l);
				}
				else
				{
					for (int i = 0; i < uses.size() / 2; ++i)
					{
						FaceLoop s = new FaceLoop();
						s.edges.add(new EdgeUse(uses.get(i).edge, true));
						s.edges.add(new EdgeUse(uses.get(i).edge, false));
						loops.add(s);
					}
				}
			}
			f.edgeLoops.clear();
			f.edgeLoops.addAll(loops);
			link(f, true);
		}
	}

	private static void expand(Edge e, boolean orient, Map<Edge, List<Edge>> replaced, List<EdgeUse> out)
	{
		List<Edge> parts = replaced.get(e);
		if (parts == null)
		{
			addUse(out, e, orient);
			return;
		}
		// the shortest chain of pieces from the start of the use to its end (pieces meet at a vertex,
		// or at two vertices snapped apart in different planes)
		Vertex from = orient ? e.v1 : e.v2, to = orient ? e.v2 : e.v1, end = null;
		Map<Vertex, Object[]> via = new HashMap<>();
		via.put(from, null);
		Deque<Vertex> todo = new ArrayDeque<>(Arrays.asList(from));
		while (!todo.isEmpty() && end == null)
		{
			Vertex v = todo.poll();
			end = near(v, to) ? v : null;
			for (Edge p : parts)
			{
				Vertex far = near(p.v1, v) ? p.v2 : near(p.v2, v) ? p.v1 : null;
				if (far != null && !via.containsKey(far))
				{
					via.put(far, new Object[]{p, v});
					todo.add(far);
				}
			}
		}
		List<Edge> path = new ArrayList<>();
		for (Vertex v = end; v != null && via.get(v) != null; v = (Vertex) via.get(v)[1])
			path.add(0, (Edge) via.get(v)[0]);
		for (Edge p : path)
		{
			boolean o = p.v1.loc.distance(from.loc) < p.v2.loc.distance(from.loc);
			expand(p, o, replaced, out);
			from = o ? p.v2 : p.v1;
		}
	}

	private static boolean near(Vertex a, Vertex b)
	{
		return a == b || a.loc.distance(b.loc) < 2 * GRID;
	}

	/** Adds a use to a loop, or takes back the last one when it is the same edge (a spike). */
	private static void addUse(List<EdgeUse> l, Edge e, boolean orient)
	{
		if (!l.isEmpty() && l.get(l.size() - 1).edge == e)
			l.remove(l.size() - 1);
		else
			l.add(new EdgeUse(e, orient));
	}

	/** Adds f to (or removes it from) the face lists of its edges. */
	private static void link(Face f, boolean on)
	{
		for (FaceLoop l : f.edgeLoops)
		{
			for (EdgeUse u : l.edges)
			{
				if (!on)
					u.edge.faces.remove(f);
				else if (!u.edge.faces.contains(f))
					u.edge.faces.add(f);
			}
		}
	}

	private void relink()
	{
		for (Edge e : edges)
			e.faces.clear();
		for (Face f : faces)
		{
			for (FaceLoop l : f.edgeLoops)
			{
				for (EdgeUse u : l.edges)
				{
					if (!u.edge.faces.contains(f))
						u.edge.faces.add(f);
				}
			}
		}
	}
}
