// Replacement for the maker's geometry library type PolyUtil: written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Polygon factories and point access. */
public class PolyUtil
{
	/** A polygon keeping every given point, in order. */
	public static IPolygon newPoly(Point3d[] pts)
	{
		return new Polygon(new Point3d[][] { pts });
	}

	/** A polygon with holes: loops[0] is the outline. */
	public static IPolygon newPoly(Point3d[][] loops)
	{
		return new Polygon(loops);
	}

	/** The points of each loop, in stored order, or reversed when reverse. */
	public static Point3d[][] getLoops(IPolygon poly, boolean reverse)
	{
		Point3d[][] r = new Point3d[poly.getNumLoops()][];
		for (int l = 0; l < r.length; ++l)
		{
			int k = poly.getNumPoints(l);
			r[l] = new Point3d[k];
			for (int i = 0; i < k; ++i)
			{
				r[l][reverse ? k - 1 - i : i] = poly.getPoint(l, i);
			}
		}
		return r;
	}

	/** The points of all loops one after another (see getLoops). */
	public static Point3d[] getAllVerts(IPolygon poly, boolean reverse)
	{
		Point3d[] r = new Point3d[poly.getNumVerts()];
		int n = 0;
		for (Point3d[] l : getLoops(poly, reverse))
		{
			System.arraycopy(l, 0, r, n, l.length);
			n += l.length;
		}
		return r;
	}
}
