// Replacement for the maker's geometry library type Plane3d: written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** The plane x*px + y*py + z*pz + w = 0, with (x, y, z) a unit normal (zero when degenerate). */
public class Plane3d implements Serializable
{
	public double x, y, z, w;

	public Plane3d(double a, double b, double c, double d)
	{
		x = a;
		y = b;
		z = c;
		w = d;
	}

	public Plane3d(Plane3d p)
	{
		this(p.x, p.y, p.z, p.w);
	}

	public Plane3d(Vector3d normal, Tuple3d onPlane)
	{
		Vector3d n = new Vector3d(normal);
		if (n.lengthSquared() > 0)
		{
			n.normalize();
		}
		x = n.x;
		y = n.y;
		z = n.z;
		w = -(n.x * onPlane.x + n.y * onPlane.y + n.z * onPlane.z);
	}

	/** Plane through the points; the normal follows the right-hand rule of their order when ccw, else the opposite. */
	public Plane3d(boolean ccw, Point3d... pts)
	{
		this(Util3D.newellNormal(pts, ccw), Util3D.centroid(pts));
	}

	public Vector3d getNormal()
	{
		return new Vector3d(x, y, z);
	}

	public Plane3d negate()
	{
		return new Plane3d(-x, -y, -z, -w);
	}

	/** Signed distance of p from the plane (positive on the normal's side). */
	public double dot(Tuple3d p)
	{
		return x * p.x + y * p.y + z * p.z + w;
	}

	public Point3d getPointOnPlane()
	{
		double l2 = x * x + y * y + z * z;
		return l2 == 0 ? new Point3d() : new Point3d(-w * x / l2, -w * y / l2, -w * z / l2);
	}

	public Point3d project(Tuple3d p)
	{
		double d = dot(p);
		return new Point3d(p.x - d * x, p.y - d * y, p.z - d * z);
	}

	public Plane3d transformBy(Matrix4d m)
	{
		Point3d p = getPointOnPlane();
		m.transform(p);
		Matrix3d r = new Matrix3d();
		m.getRotationScale(r);
		r.invert();
		r.transpose();
		Vector3d n = getNormal();
		r.transform(n);
		return new Plane3d(n, p);
	}

	public boolean epsilonEquals(Plane3d p, double tol)
	{
		return Math.abs(x - p.x) <= tol && Math.abs(y - p.y) <= tol && Math.abs(z - p.z) <= tol
				&& Math.abs(w - p.w) <= tol;
	}
}
