// Replacement for the maker's geometry library type Inter2D: written from its callers.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** Static 2D intersection helpers. */
public class Inter2D
{
	/** Parameter of the point on the line a -> b nearest p (0 at a, 1 at b; not clamped). */
	public static double nearestTOnLineSeg(double px, double py, double ax, double ay, double bx, double by)
	{
		double dx = bx - ax, dy = by - ay;
		double len2 = dx * dx + dy * dy;
		return len2 == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / len2;
	}

	/**
	 * The parameter intervals [t0, t1] of the line p + t dir that lie inside the region bounded
	 * by the curves (straight, even-odd), in increasing order.
	 */
	public static Iterable<double[]> trimLineToPoly(List<? extends IParametric2D> loops, Point2d p, Vector2d dir, double eps)
	{
		List<Double> ts = new ArrayList<>();
		for (IParametric2D c : loops)
		{
			Point2d a = c.get(0), b = c.get(1);
			double sa = dir.x * (a.y - p.y) - dir.y * (a.x - p.x);
			double sb = dir.x * (b.y - p.y) - dir.y * (b.x - p.x);
			// half-open rule: a crossing through a shared vertex counts once
			if ((sa > 0) == (sb > 0))
			{
				continue;
			}
			double s = sa / (sa - sb);
			double x = a.x + (b.x - a.x) * s, y = a.y + (b.y - a.y) * s;
			ts.add(((x - p.x) * dir.x + (y - p.y) * dir.y) / dir.lengthSquared());
		}
		ts.sort(null);
		List<double[]> out = new ArrayList<>();
		for (int i = 0; i + 1 < ts.size(); i += 2)
		{
			if (ts.get(i + 1) - ts.get(i) > eps)
			{
				out.add(new double[] { ts.get(i), ts.get(i + 1) });
			}
		}
		return out;
	}
}
