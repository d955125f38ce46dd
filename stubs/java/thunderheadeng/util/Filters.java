// Replacement for the maker's utility library type Filters: written from its callers.
package thunderheadeng.util;

import java.util.function.Predicate;

/**
 * Predicate factories.
 */
public class Filters
{
	/** True only for the given object itself. */
	public static <T> Predicate<T> accept(T obj)
	{
		return o -> o == obj;
	}
}
