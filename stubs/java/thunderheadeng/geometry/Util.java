// Replacement for the maker's geometry library type Util: written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/** Static numeric and matrix helpers. */
public class Util
{
	/** The pair sorted ascending (in place, also returned). */
	public static double[] rectify(double[] v)
	{
		if (v[0] > v[1])
		{
			double t = v[0];
			v[0] = v[1];
			v[1] = t;
		}
		return v;
	}

	public static double clampT(double v, double lo, double hi)
	{
		return v < lo ? lo : (v > hi ? hi : v);
	}

	public static Matrix4d translateMat(double x, double y, double z)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}

	/** A rigid transform taking the plane to z = 0, its normal to +z. */
	public static Matrix4d getWorldToLocalXform(Plane3d p)
	{
		Vector3d n = p.getNormal();
		Vector3d u = Math.abs(n.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
		u.scaleAdd(-u.dot(n), n, u);
		u.normalize();
		Vector3d v = Util3D.cross(n, u);
		Matrix4d m = new Matrix4d(u.x, u.y, u.z, 0, v.x, v.y, v.z, 0, n.x, n.y, n.z, p.w, 0, 0, 0, 1);
		return m;
	}
}
