// Replacement for the maker's geometry library type ShapeUtil: written from its callers.
package thunderheadeng.geometry;

import java.awt.geom.Path2D;
import java.util.List;

import javax.vecmath.Point2d;

/** Helpers between 2D curves and java.awt shapes. */
public class ShapeUtil
{
	/** Appends the chain of 2D curves (IParametric2D, straight) as one closed sub-path. */
	public static void appendAsSubPath(Path2D path, List<?> curves)
	{
		boolean first = true;
		for (Object o : curves)
		{
			Point2d p = ((IParametric2D) o).get(0);
			if (first)
			{
				path.moveTo(p.x, p.y);
				first = false;
			}
			else
			{
				path.lineTo(p.x, p.y);
			}
		}
		if (!first)
		{
			path.closePath();
		}
	}
}
