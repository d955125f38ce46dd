// Replacement for the maker's utility library type Predicates: written from its callers.
package thunderheadeng.util;

import java.util.function.Predicate;

/**
 * Shared constant predicates (one instance each, so they can be recognised) and combinations.
 */
public class Predicates
{
	private enum Const implements Predicate<Object>
	{
		TRUE, FALSE;

		@Override
		public boolean test(Object o)
		{
			return this == TRUE;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysTrue()
	{
		return (Predicate<T>) (Predicate<?>) Const.TRUE;
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysFalse()
	{
		return (Predicate<T>) (Predicate<?>) Const.FALSE;
	}

	/** True when p is the shared accept-all predicate. */
	public static <T> boolean alwaysTrue(Predicate<T> p)
	{
		return p == Const.TRUE;
	}

	public static <T> Predicate<T> or(Predicate<? super T> a, Predicate<? super T> b)
	{
		return o -> a.test(o) || b.test(o);
	}
}
