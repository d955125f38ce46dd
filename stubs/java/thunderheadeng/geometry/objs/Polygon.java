// Replacement for the maker's geometry library polygon type (the IPolygon implementation): written from its callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.triangulate.polygon.PolygonTriangulator;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/** A planar polygon with holes: loops[0] is the outline, the rest are holes. Triangulation goes through JTS. */
public class Polygon implements IPolygon
{
	private static final GeometryFactory GF = new GeometryFactory();

	protected final Point3d[][] loops;

	public Polygon(Point3d[][] loops)
	{
		this.loops = loops;
	}

	@Override
	public int getNumLoops()
	{
		return loops.length;
	}

	@Override
	public int getNumPoints(int loop)
	{
		return loops[loop].length;
	}

	@Override
	public int getNumVerts()
	{
		int n = 0;
		for (Point3d[] l : loops)
		{
			n += l.length;
		}
		return n;
	}

	@Override
	public Point3d getPoint(int loop, int ix)
	{
		return loops[loop][ix];
	}

	@Override
	public Vector3d getNormal(boolean ccw)
	{
		Vector3d n = Util3D.newellNormal(loops[0], ccw);
		Util3D.safeNormalize(n, 0);
		return n;
	}

	@Override
	public Plane3d getPlane(boolean ccw)
	{
		return new Plane3d(getNormal(ccw), Util3D.centroid(loops[0]));
	}

	@Override
	public IPolygon toPoly(double angTol)
	{
		return this;
	}

	@Override
	public void getBoundary(List<? super LineSeg> out)
	{
		for (Point3d[] l : loops)
		{
			for (int i = 0; i < l.length; ++i)
			{
				out.add(new LineSeg(l[i], l[(i + 1) % l.length]));
			}
		}
	}

	@Override
	public int getNumPrims(int typeMask)
	{
		return (typeMask & FACES) != 0 ? 1 : 0;
	}

	@Override
	public boolean isShell()
	{
		return true;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		for (Point3d[] l : loops)
		{
			box.add(l);
		}
		return box;
	}

	protected Point3d[][] map(java.util.function.UnaryOperator<Point3d> f)
	{
		Point3d[][] r = new Point3d[loops.length][];
		for (int i = 0; i < loops.length; ++i)
		{
			r[i] = new Point3d[loops[i].length];
			for (int j = 0; j < r[i].length; ++j)
			{
				r[i][j] = f.apply(loops[i][j]);
			}
		}
		return r;
	}

	@Override
	public Polygon transform(TransformInfo xform, int flags)
	{
		return new Polygon(map(xform::transform));
	}

	@Override
	public Polygon optimize(IPointOptimizer opt)
	{
		return new Polygon(map(opt::optimize));
	}

	/** Triangles wound like the stored outline, using the polygon's own points. */
	@Override
	public Mesh triangulate(double tol)
	{
		List<Point3d> verts = new ArrayList<>();
		List<Integer> idx = new ArrayList<>();
		Map<Point3d, Integer> ixOf = new HashMap<>();
		Plane3d plane = getPlane(true);
		if (loops.length == 1 && (loops[0].length == 3 || Util3D.isConvex(1e-12, loops[0])))
		{
			Point3d[] l = loops[0];
			for (int i = 1; i + 1 < l.length; ++i)
			{
				addTri(verts, idx, ixOf, l[0], l[i], l[i + 1]);
			}
		}
		else if (plane.getNormal().lengthSquared() > 0)
		{
			Matrix4d w2l = Util.getWorldToLocalXform(plane);
			Map<Coordinate, Point3d> back = new HashMap<>();
			LinearRing[] rings = new LinearRing[loops.length];
			for (int i = 0; i < loops.length; ++i)
			{
				List<Coordinate> cs = new ArrayList<>();
				for (Point3d p : loops[i])
				{
					Point3d q = Util3D.xform(w2l, p);
					Coordinate c = new Coordinate(q.x, q.y);
					if (cs.isEmpty() || !cs.get(cs.size() - 1).equals2D(c))
					{
						cs.add(c);
						back.putIfAbsent(c, p);
					}
				}
				cs.add(cs.get(0));
				rings[i] = cs.size() >= 4 ? GF.createLinearRing(cs.toArray(new Coordinate[0])) : null;
			}
			try
			{
				List<LinearRing> holes = new ArrayList<>();
				for (int i = 1; i < rings.length; ++i)
				{
					if (rings[i] != null)
					{
						holes.add(rings[i]);
					}
				}
				Geometry tris = PolygonTriangulator.triangulate(GF.createPolygon(rings[0], holes.toArray(new LinearRing[0])));
				for (int i = 0; i < tris.getNumGeometries(); ++i)
				{
					Coordinate[] c = tris.getGeometryN(i).getCoordinates();
					Point3d a = back.get(c[0]), b = back.get(c[1]), d = back.get(c[2]);
					double s = (c[1].x - c[0].x) * (c[2].y - c[0].y) - (c[2].x - c[0].x) * (c[1].y - c[0].y);
					if (a == null || b == null || d == null || s == 0)
					{
						continue;
					}
					if (s > 0)
					{
						addTri(verts, idx, ixOf, a, b, d);
					}
					else
					{
						addTri(verts, idx, ixOf, a, d, b);
					}
				}
			}
			catch (RuntimeException ex)
			{
				// invalid outline (e.g. self-touching): fall back to a fan of the outline
				for (int i = 1; i + 1 < loops[0].length; ++i)
				{
					addTri(verts, idx, ixOf, loops[0][0], loops[0][i], loops[0][i + 1]);
				}
			}
		}
		return new Mesh(Mesh.TRIANGLES, verts.toArray(new Point3d[0]), idx.stream().mapToInt(Integer::intValue).toArray());
	}

	private static void addTri(List<Point3d> verts, List<Integer> idx, Map<Point3d, Integer> ixOf, Point3d... ps)
	{
		for (Point3d p : ps)
		{
			idx.add(ixOf.computeIfAbsent(p, k ->
			{
				verts.add(k);
				return verts.size() - 1;
			}));
		}
	}

	@Override
	public Supplier<Point3d> getPointGenerator(Random rand, boolean onBoundary, double tol)
	{
		Mesh m = triangulate(0);
		int n = m.indices.length / 3;
		double[] cum = new double[n];
		double total = 0;
		for (int i = 0; i < n; ++i)
		{
			Point3d a = m.vertices[m.indices[3 * i]], b = m.vertices[m.indices[3 * i + 1]], c = m.vertices[m.indices[3 * i + 2]];
			total += Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c)).length() * 0.5;
			cum[i] = total;
		}
		if (total <= 0)
		{
			return null;
		}
		final double sum = total;
		return () ->
		{
			for (int attempt = 0; attempt < 100; ++attempt)
			{
				double r = rand.nextDouble() * sum;
				int i = 0;
				while (i < n - 1 && cum[i] < r)
				{
					++i;
				}
				double u = rand.nextDouble(), v = rand.nextDouble();
				if (u + v > 1)
				{
					u = 1 - u;
					v = 1 - v;
				}
				Point3d a = m.vertices[m.indices[3 * i]], b = m.vertices[m.indices[3 * i + 1]], c = m.vertices[m.indices[3 * i + 2]];
				Point3d p = new Point3d(a.x + u * (b.x - a.x) + v * (c.x - a.x), a.y + u * (b.y - a.y) + v * (c.y - a.y),
						a.z + u * (b.z - a.z) + v * (c.z - a.z));
				if (onBoundary || boundaryDist(p) > tol)
				{
					return p;
				}
			}
			return null;
		};
	}

	/** Distance from p to the nearest edge of any loop. */
	public double boundaryDist(Point3d p)
	{
		double best = Double.MAX_VALUE;
		for (Point3d[] l : loops)
		{
			for (int i = 0; i < l.length; ++i)
			{
				Point3d a = l[i], b = l[(i + 1) % l.length];
				Vector3d ab = Util3D.vector(a, b);
				double len2 = ab.lengthSquared();
				double t = len2 == 0 ? 0 : Util.clampT(Util3D.vector(a, p).dot(ab) / len2, 0, 1);
				Point3d q = new Point3d(a.x + ab.x * t, a.y + ab.y * t, a.z + ab.z * t);
				best = Math.min(best, q.distance(p));
			}
		}
		return best;
	}

	/** Whether a point on the polygon's plane lies inside it (even-odd over all loops). */
	public boolean contains(Point3d p)
	{
		Matrix4d w2l = Util.getWorldToLocalXform(getPlane(true));
		Point3d q = Util3D.xform(w2l, p);
		boolean in = false;
		for (Point3d[] l : loops)
		{
			for (int i = 0; i < l.length; ++i)
			{
				Point3d a = Util3D.xform(w2l, l[i]), b = Util3D.xform(w2l, l[(i + 1) % l.length]);
				if ((a.y > q.y) != (b.y > q.y) && q.x < a.x + (q.y - a.y) * (b.x - a.x) / (b.y - a.y))
				{
					in = !in;
				}
			}
		}
		return in;
	}

	@Override
	public void pickBox(Object locCtxt, IIsectFilter filter, ConvexHull box, IBoxCollector results) throws CancelledException
	{
		if (box.test(getBoundingBox(new AABox()), 0) == Containment.OUTSIDE)
		{
			return;
		}
		Mesh m = triangulate(0);
		for (int i = 0; i < m.indices.length; i += 3)
		{
			List<Point3d> tri = List.of(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]], m.vertices[m.indices[i + 2]]);
			if (!box.clip(tri, 0).isEmpty())
			{
				results.add(this);
				return;
			}
		}
	}

	@Override
	public void pickPoints(IIsectCollector results, IIsectFilter filter, Object locCtxt, Point3d start, Point3d end, Vector3d dir,
			ITest<AABox> domain)
	{
		if (domain != null && domain.test(getBoundingBox(new AABox())) == Containment.OUTSIDE)
		{
			return;
		}
		Plane3d pl = getPlane(true);
		double d0 = pl.dot(start), d1 = pl.dot(end);
		if (d0 == d1 || (d0 > 0 && d1 > 0) || (d0 < 0 && d1 < 0))
		{
			return;
		}
		double t = d0 / (d0 - d1);
		Point3d hit = new Point3d();
		hit.interpolate(start, end, t);
		if (contains(hit))
		{
			results.add(this, hit, t);
		}
	}
}
