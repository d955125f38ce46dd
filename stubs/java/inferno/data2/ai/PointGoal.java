// Replacement for the simulator's data model type PointGoal: written from its callers.
package inferno.data2.ai;

import javax.vecmath.Point3d;

/**
 * Go to within radius of a point.
 */
public class PointGoal implements IGoal
{
	public final PointSrc ptSrc;
	public final double radius;

	public PointGoal(Point3d p, double radius)
	{
		ptSrc = new PointSrc(p);
		this.radius = radius;
	}

	/** Where the point is. */
	public static class PointSrc
	{
		private final TriPoint d_pt;

		PointSrc(Point3d p)
		{
			d_pt = new TriPoint(p);
		}

		public TriPoint getTriPoint()
		{
			return d_pt;
		}
	}

	/** A point on the mesh. */
	public static class TriPoint
	{
		public final Point3d p;

		TriPoint(Point3d p)
		{
			this.p = p;
		}
	}
}
