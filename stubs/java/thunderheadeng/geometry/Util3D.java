// Replacement for the maker's geometry library type Util3D: written from its callers.
package thunderheadeng.geometry;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Static 3D vector and polygon helpers. */
public class Util3D
{
	public static Point3d add(Tuple3d p, Tuple3d v)
	{
		return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
	}

	public static Vector3d vector(Tuple3d from, Tuple3d to)
	{
		return new Vector3d(to.x - from.x, to.y - from.y, to.z - from.z);
	}

	public static Vector3d cross(Vector3d a, Vector3d b)
	{
		Vector3d c = new Vector3d();
		c.cross(a, b);
		return c;
	}

	public static double dot(Tuple3d a, Tuple3d b)
	{
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}

	public static Point3d xform(Matrix4d m, Point3d p)
	{
		Point3d r = new Point3d(p);
		m.transform(r);
		return r;
	}

	/** Normalizes v and returns its former length, or returns 0 (leaving v as is) when the length is not above tol. */
	public static double safeNormalize(Vector3d v, double tol)
	{
		double len = v.length();
		if (len <= tol || len == 0)
		{
			return 0;
		}
		v.scale(1 / len);
		return len;
	}

	/** Whether a and b are parallel or anti-parallel within tol (sine of the angle). */
	public static boolean testParallel(Vector3d a, Vector3d b, double tol)
	{
		double la = a.length(), lb = b.length();
		if (la == 0 || lb == 0)
		{
			return false;
		}
		return cross(a, b).length() <= tol * la * lb;
	}

	/** Newell's normal (length twice the area), reversed when ccw is false. */
	public static Vector3d newellNormal(List<? extends Tuple3d> pts, boolean ccw)
	{
		Vector3d n = new Vector3d();
		int k = pts.size();
		for (int i = 0; i < k; ++i)
		{
			Tuple3d a = pts.get(i), b = pts.get((i + 1) % k);
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		if (!ccw)
		{
			n.negate();
		}
		return n;
	}

	public static Vector3d newellNormal(Tuple3d[] pts, boolean ccw)
	{
		return newellNormal(java.util.Arrays.asList(pts), ccw);
	}

	public static Point3d centroid(Tuple3d[] pts)
	{
		Point3d c = new Point3d();
		for (Tuple3d p : pts)
		{
			c.add(p);
		}
		if (pts.length > 0)
		{
			c.scale(1.0 / pts.length);
		}
		return c;
	}

	/** The plane of a planar polygon, or null when it has no area. */
	public static Plane3d simplePolygonPlane(List<? extends Tuple3d> pts, boolean ccw)
	{
		Vector3d n = newellNormal(pts, ccw);
		if (n.length() <= 1e-12)
		{
			return null;
		}
		return new Plane3d(n, centroid(pts.toArray(new Tuple3d[0])));
	}

	/** The area centroid of a planar polygon, or null when it has no area. */
	public static Point3d simplePolygonCentroid(Point3d[] pts)
	{
		Vector3d n = newellNormal(pts, true);
		double nl = n.length();
		if (pts.length < 3 || nl <= 1e-12)
		{
			return null;
		}
		n.scale(1 / nl);
		Point3d c = new Point3d();
		double total = 0;
		for (int i = 1; i + 1 < pts.length; ++i)
		{
			double a = cross(vector(pts[0], pts[i]), vector(pts[0], pts[i + 1])).dot(n);
			c.x += a * (pts[0].x + pts[i].x + pts[i + 1].x) / 3;
			c.y += a * (pts[0].y + pts[i].y + pts[i + 1].y) / 3;
			c.z += a * (pts[0].z + pts[i].z + pts[i + 1].z) / 3;
			total += a;
		}
		if (Math.abs(total) <= 1e-12)
		{
			return null;
		}
		c.scale(1 / total);
		return c;
	}

	/** Whether the polygon turns the same way at every vertex (within tol). */
	public static boolean isConvex(double tol, Point3d[] pts)
	{
		int k = pts.length;
		Vector3d n = newellNormal(pts, true);
		if (k < 3 || safeNormalize(n, 0) == 0)
		{
			return false;
		}
		for (int i = 0; i < k; ++i)
		{
			Vector3d e0 = vector(pts[i], pts[(i + 1) % k]);
			Vector3d e1 = vector(pts[(i + 1) % k], pts[(i + 2) % k]);
			if (cross(e0, e1).dot(n) < -tol)
			{
				return false;
			}
		}
		return true;
	}
}
