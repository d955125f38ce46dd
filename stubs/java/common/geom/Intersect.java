// Replacement for the maker's geometry library type Intersect: written from its callers.
package common.geom;

import javax.vecmath.Point3d;

public final class Intersect
{
	private Intersect()
	{
	}

	/**
	 * True when the disc of radius r about c overlaps the area of the polygon poly, in XY (z is
	 * ignored): c lies inside poly, or an edge passes closer than r to c.
	 */
	public static boolean circlePoly(Point3d c, double r, Point3d[] poly)
	{
		boolean inside = false;
		for (int i = 0, j = poly.length - 1; i < poly.length; j = i++)
		{
			Point3d a = poly[j], b = poly[i];
			if ((a.y > c.y) != (b.y > c.y) && c.x < a.x + (c.y - a.y) * (b.x - a.x) / (b.y - a.y))
				inside = !inside;
			double dx = b.x - a.x, dy = b.y - a.y, len2 = dx * dx + dy * dy;
			double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((c.x - a.x) * dx + (c.y - a.y) * dy) / len2));
			double ex = a.x + t * dx - c.x, ey = a.y + t * dy - c.y;
			if (ex * ex + ey * ey < r * r)
				return true;
		}
		return inside;
	}
}
