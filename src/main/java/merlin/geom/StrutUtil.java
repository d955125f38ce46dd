package merlin.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.LineSeg;

/**
 * Outlines spanning two edges (a door's jambs, a stair's first and last nosing).
 */
public class StrutUtil
{
	/**
	 * The quadrilateral joining the [a0, a1] part of a to the [b0, b1] part of b (parameters 0 at
	 * p1, 1 at p2), without crossing itself and counter-clockwise seen from above; null when it
	 * has no area.
	 */
	public static Point3d[] calcStrutBoundaryFull(LineSeg a, LineSeg b, double a0, double a1, double b0, double b1)
	{
		Point3d pa0 = at(a, a0), pa1 = at(a, a1), pb0 = at(b, b0), pb1 = at(b, b1);
		Point3d[] quad = { pa0, pa1, pb1, pb0 };
		Point3d[] other = { pa0, pa1, pb0, pb1 };
		Vector3d n = Util3D.newellNormal(quad, true), n2 = Util3D.newellNormal(other, true);
		// the joining order that does not cross itself encloses more area
		if (n2.length() > n.length())
		{
			quad = other;
			n = n2;
		}
		if (n.length() <= 1e-12)
		{
			return null;
		}
		if (n.z < 0)
		{
			quad = new Point3d[] { quad[3], quad[2], quad[1], quad[0] };
		}
		return quad;
	}

	private static Point3d at(LineSeg s, double t)
	{
		Point3d p = new Point3d();
		p.interpolate(s.p1, s.p2, t);
		return p;
	}
}
