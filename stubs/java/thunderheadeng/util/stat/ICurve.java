// Replacement for the maker's utility library type ICurve: written from its callers.
package thunderheadeng.util.stat;

import thunderheadeng.units.UnitDouble;

/**
 * A continuous distribution of UnitDouble values with a minimum, maximum and average.
 */
public interface ICurve<T extends UnitDouble> extends IDistributedVal<T>
{
	T getMin();

	T getMax();

	T getAvg();
}
