// Replacement for the maker's geometry library type IPointOptimizer: written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Maps points, e.g. to merge equal ones. */
public interface IPointOptimizer
{
	Point3d optimize(Point3d p);
}
