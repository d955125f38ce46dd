package merlin.geom;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/**
 * A sphere to search around; the locator is searched with its bounds.
 */
public class SphereSearch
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
}
