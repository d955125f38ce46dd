// Replacement for the maker's geometry library type Inter3D: written from its callers.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Polygon;

/** Static 3D intersection tests. */
public class Inter3D
{
	/** Result of classifying a point against a solid: positive means inside. */
	public static class PointClassify
	{
		public final boolean positive;

		public PointClassify(boolean positive)
		{
			this.positive = positive;
		}
	}

	/** Whether two spheres overlap by more than tol (touching is no overlap). */
	public static boolean sphereSphereIsect(Point3d c1, double r1, Point3d c2, double r2, double tol)
	{
		return c1.distance(c2) < r1 + r2 - tol;
	}

	/** Where segment p0-p1 crosses the plane, or null when it does not reach it (or lies along it). */
	public static Point3d lineSegPlaneIntersection(Point3d p0, Point3d p1, Plane3d p, double tol)
	{
		double d0 = p.dot(p0), d1 = p.dot(p1);
		if ((d0 > tol && d1 > tol) || (d0 < -tol && d1 < -tol) || d0 == d1)
		{
			return null;
		}
		Point3d r = new Point3d();
		r.interpolate(p0, p1, Util.clampT(d0 / (d0 - d1), 0, 1));
		return r;
	}

	/** Whether two coplanar convex polygons overlap by more than tol (touching is no overlap). */
	public static boolean testCoplanarCPolyCPoly(Point3d[] a, Point3d[] b, double tol)
	{
		Plane3d pl = Util3D.simplePolygonPlane(java.util.Arrays.asList(a), true);
		if (pl == null)
		{
			pl = Util3D.simplePolygonPlane(java.util.Arrays.asList(b), true);
		}
		return pl != null && overlap2d(pl, a, b, tol);
	}

	/** Separating-axis test in the plane: true when no axis separates them by overlap depth up to minDepth. */
	private static boolean overlap2d(Plane3d pl, Point3d[] a, Point3d[] b, double minDepth)
	{
		Matrix4d w2l = Util.getWorldToLocalXform(pl);
		Point3d[][] ps = { new Point3d[a.length], new Point3d[b.length] };
		for (int i = 0; i < a.length; ++i)
		{
			ps[0][i] = Util3D.xform(w2l, a[i]);
		}
		for (int i = 0; i < b.length; ++i)
		{
			ps[1][i] = Util3D.xform(w2l, b[i]);
		}
		for (Point3d[] poly : ps)
		{
			for (int i = 0; i < poly.length; ++i)
			{
				Point3d p = poly[i], q = poly[(i + 1) % poly.length];
				double nx = q.y - p.y, ny = p.x - q.x, len = Math.hypot(nx, ny);
				if (len == 0)
				{
					continue;
				}
				double[] ra = range(ps[0], nx / len, ny / len), rb = range(ps[1], nx / len, ny / len);
				if (Math.min(ra[1] - rb[0], rb[1] - ra[0]) <= minDepth)
				{
					return false;
				}
			}
		}
		return true;
	}

	private static double[] range(Point3d[] ps, double nx, double ny)
	{
		double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
		for (Point3d p : ps)
		{
			double d = p.x * nx + p.y * ny;
			lo = Math.min(lo, d);
			hi = Math.max(hi, d);
		}
		return new double[] { lo, hi };
	}

	/** Whether two planar convex polygons (with their planes) meet; touching within tol counts. */
	public static boolean testConvexPolyConvexPoly(Point3d[] a, Plane3d pa, Point3d[] b, Plane3d pb, double tol)
	{
		Vector3d dir = Util3D.cross(pa.getNormal(), pb.getNormal());
		if (dir.length() <= tol)
		{
			// parallel planes: they meet only when coplanar
			return Math.abs(pa.dot(b[0])) <= tol && overlap2d(pa, a, b, -tol);
		}
		double[] ia = span(a, pb, dir, tol), ib = span(b, pa, dir, tol);
		return ia != null && ib != null && ia[1] >= ib[0] - tol && ib[1] >= ia[0] - tol;
	}

	/** The range along dir of where polygon poly meets plane p, or null when it does not. */
	private static double[] span(Point3d[] poly, Plane3d p, Vector3d dir, double tol)
	{
		double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
		for (int i = 0; i < poly.length; ++i)
		{
			Point3d a = poly[i], b = poly[(i + 1) % poly.length];
			double da = p.dot(a), db = p.dot(b);
			List<Point3d> hits = new ArrayList<>();
			if (Math.abs(da) <= tol)
			{
				hits.add(a);
			}
			if ((da < -tol && db > tol) || (da > tol && db < -tol))
			{
				Point3d x = new Point3d();
				x.interpolate(a, b, da / (da - db));
				hits.add(x);
			}
			for (Point3d h : hits)
			{
				double s = Util3D.dot(dir, h);
				lo = Math.min(lo, s);
				hi = Math.max(hi, s);
			}
		}
		return lo > hi ? null : new double[] { lo, hi };
	}

	/**
	 * Classifies pt against the closed polygon set by counting crossings of the ray pt + t rayDir.
	 * A surface at the start (t within tol) is skipped when skipStart (so a point on the solid's
	 * surface is classed by the side the ray leaves into), else it makes the point inside. Returns
	 * null when the ray is not decisive (grazes an edge or runs along a polygon).
	 */
	public static PointClassify testPointInSolid(RTree<IPolygon> solid, boolean skipStart, Point3d pt, Vector3d rayDir,
			double tol)
	{
		Vector3d dir = new Vector3d(rayDir);
		if (Util3D.safeNormalize(dir, 0) == 0)
		{
			return null;
		}
		AABox bb = solid.getBoundingBox();
		if (bb.isEmpty())
		{
			return new PointClassify(false);
		}
		double reach = bb.getMin().distance(bb.getMax()) + pt.distance(bb.getCenter()) + 1;
		AABox ray = new AABox().add(pt).add(Util3D.add(pt, new Vector3d(dir.x * reach, dir.y * reach, dir.z * reach)));
		List<IPolygon> cands = new ArrayList<>();
		solid.find(new AABoxTest(ray, tol), (p, c) -> cands.add(p));
		int crossings = 0;
		for (IPolygon ip : cands)
		{
			Polygon poly = ip instanceof Polygon ? (Polygon) ip : new Polygon(PolyUtil.getLoops(ip, false));
			Plane3d pl = poly.getPlane(true);
			if (pl.getNormal().lengthSquared() == 0)
			{
				continue;
			}
			double d0 = pl.dot(pt), denom = pl.getNormal().dot(dir);
			if (Math.abs(denom) <= 1e-12)
			{
				if (Math.abs(d0) <= tol && poly.contains(pl.project(pt)))
				{
					return null;
				}
				continue;
			}
			double t = -d0 / denom;
			if (t < -tol)
			{
				continue;
			}
			Point3d hit = Util3D.add(pt, new Vector3d(dir.x * t, dir.y * t, dir.z * t));
			if (poly.boundaryDist(hit) <= tol)
			{
				return null;
			}
			if (!poly.contains(hit))
			{
				continue;
			}
			if (t <= tol)
			{
				if (skipStart)
				{
					continue;
				}
				return new PointClassify(true);
			}
			++crossings;
		}
		return new PointClassify(crossings % 2 == 1);
	}
}
