// Replacement for the maker's geometry library type IBoxCollector: written from its callers.
package thunderheadeng.geometry.objs;

import thunderheadeng.util.CancelledException;

/** Receives the primitives a box pick finds; may throw to stop the pick. */
public interface IBoxCollector
{
	void add(IPrimitive prim) throws CancelledException;
}
