// Replacement for the maker's geometry library type LineSeg3D: written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Straight segment p1 -> p2, t linear from 0 to 1. */
public class LineSeg3D implements IParametric3D
{
	public final Point3d p1, p2;

	public LineSeg3D(Point3d p1, Point3d p2)
	{
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}

	@Override
	public Point3d get(double t)
	{
		Point3d p = new Point3d();
		p.interpolate(p1, p2, t);
		return p;
	}

	@Override
	public Vector3d getTangent(double t)
	{
		return Util3D.vector(p1, p2);
	}

	@Override
	public boolean isLinear()
	{
		return true;
	}

	@Override
	public double length()
	{
		return p1.distance(p2);
	}

	@Override
	public IParametric2D projectToPlane(Plane3d p, Matrix4d w2l)
	{
		Point3d a = Util3D.xform(w2l, p1), b = Util3D.xform(w2l, p2);
		return t -> new Point2d(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
	}
}
