// Replacement for the maker's geometry library type IIsectCollector: written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Receives point-pick hits: the primitive, the hit point and its parameter along the pick segment. */
public interface IIsectCollector
{
	void add(IPrimitive prim, Point3d pt, double t);
}
