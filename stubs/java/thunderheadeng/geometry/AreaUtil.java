// Replacement for the maker's geometry library type AreaUtil: written from its callers.
package thunderheadeng.geometry;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;

/** Areas of java.awt shapes. */
public class AreaUtil
{
	/**
	 * The enclosed area of a (after the optional transform), curves flattened to flatness (a
	 * default when not above 0); results not above tol count as 0. Holes run opposite to
	 * outlines in an Area, so the signed parts sum to the net area.
	 */
	public static double area(Area a, AffineTransform at, double flatness, double tol)
	{
		PathIterator it = a.getPathIterator(at, flatness > 0 ? flatness : 1e-3);
		double[] c = new double[6];
		double sum = 0, x0 = 0, y0 = 0, px = 0, py = 0;
		for (; !it.isDone(); it.next())
		{
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO)
			{
				x0 = px = c[0];
				y0 = py = c[1];
				continue;
			}
			double x = type == PathIterator.SEG_CLOSE ? x0 : c[0], y = type == PathIterator.SEG_CLOSE ? y0 : c[1];
			sum += (px * y - x * py) * 0.5;
			px = x;
			py = y;
		}
		sum = Math.abs(sum);
		return sum <= tol ? 0 : sum;
	}
}
