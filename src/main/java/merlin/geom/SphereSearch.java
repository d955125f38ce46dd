package merlin.geom;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * A search region that is a sphere.
 */
public class SphereSearch implements ITest<AABox>
{
	private final Point3d d_center;
	private final double d_radius;

	public SphereSearch(Point3d center, double radius)
	{
		d_center = new Point3d(center);
		d_radius = radius;
	}

	public AABox getBounds()
	{
		return new AABox().set(d_center.x - d_radius, d_center.y - d_radius, d_center.z - d_radius,
				d_center.x + d_radius, d_center.y + d_radius, d_center.z + d_radius);
	}

	@Override
	public Containment test(AABox b)
	{
		if (b.isEmpty())
		{
			return Containment.OUTSIDE;
		}
		// nearest point of the box to the centre decides overlap, the farthest corner containment
		double near = 0, far = 0;
		double[][] axes = { { d_center.x, b.getMinX(), b.getMaxX() }, { d_center.y, b.getMinY(), b.getMaxY() },
				{ d_center.z, b.getMinZ(), b.getMaxZ() } };
		for (double[] a : axes)
		{
			double d = a[0] < a[1] ? a[1] - a[0] : (a[0] > a[2] ? a[0] - a[2] : 0);
			double f = Math.max(Math.abs(a[0] - a[1]), Math.abs(a[0] - a[2]));
			near += d * d;
			far += f * f;
		}
		double r2 = d_radius * d_radius;
		return near > r2 ? Containment.OUTSIDE : (far <= r2 ? Containment.INSIDE : Containment.INTERSECTS);
	}
}
