// Replacement for the maker's geometry library type IParametric2D: written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Point2d;

/** A 2D curve over t in [0, 1]. */
@FunctionalInterface
public interface IParametric2D
{
	Point2d get(double t);
}
