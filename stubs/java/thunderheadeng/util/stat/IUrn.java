// Replacement for the maker's utility library type IUrn: written from its callers.
package thunderheadeng.util.stat;

import java.util.Collection;
import java.util.Map;

/**
 * A discrete distribution: values with weights.
 */
public interface IUrn<T> extends IDistributedVal<T>
{
	/** Value to weight, in insertion order. */
	Map<T, Double> getWeights();

	/** Adds each distinct value once. */
	void getUnique(Collection<? super T> out);
}
