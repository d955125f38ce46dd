// Replacement for the maker's utility library type TypeFilter: written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Accepts objects that are instances of any of the given types.
 */
public class TypeFilter<T> implements Predicate<T>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final Class<?>[] d_types;

	public TypeFilter(Class<?>... types)
	{
		d_types = types.clone();
	}

	@Override
	public boolean test(T o)
	{
		for (Class<?> c : d_types)
			if (c.isInstance(o))
				return true;
		return false;
	}
}
