// Replacement for the maker's geometry library type Util2D: written from its callers.
package thunderheadeng.geometry;

import java.util.Collection;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import org.locationtech.jts.algorithm.MinimumAreaRectangle;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/** Static 2D helpers. */
public class Util2D
{
	private static final GeometryFactory GF = new GeometryFactory();

	public static double distanceSq(double x1, double y1, double x2, double y2)
	{
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}

	public static Point2d linePoint(Point2d p, Vector2d d, double t)
	{
		return new Point2d(p.x + d.x * t, p.y + d.y * t);
	}

	/** Signed area, positive when counter-clockwise. */
	public static double simplePolygonArea(Point2d[] pts)
	{
		double a = 0;
		for (int i = 0; i < pts.length; ++i)
		{
			Point2d p = pts[i], q = pts[(i + 1) % pts.length];
			a += p.x * q.y - q.x * p.y;
		}
		return a * 0.5;
	}

	/**
	 * The minimum-area rectangle enclosing the points, as 4 corners counter-clockwise; fewer
	 * points when the input is degenerate (collinear: the 2 ends; one point: that point).
	 */
	public static Point2d[] getMinimumBoundingBox(Collection<Point2d> points)
	{
		Coordinate[] cs = new Coordinate[points.size()];
		int i = 0;
		for (Point2d p : points)
		{
			cs[i++] = new Coordinate(p.x, p.y);
		}
		Geometry r = MinimumAreaRectangle.getMinimumRectangle(GF.createMultiPointFromCoords(cs));
		Coordinate[] rc = r.getCoordinates();
		if (rc.length == 5)
		{
			boolean ccw = Orientation.isCCW(rc);
			Point2d[] out = new Point2d[4];
			for (int k = 0; k < 4; ++k)
			{
				Coordinate c = rc[ccw ? k : 4 - k];
				out[k] = new Point2d(c.x, c.y);
			}
			return out;
		}
		Point2d[] out = new Point2d[Math.min(rc.length, 2)];
		for (int k = 0; k < out.length; ++k)
		{
			out[k] = new Point2d(rc[k].x, rc[k].y);
		}
		return out;
	}
}
