// Replacement for the maker's utility library type Sets: written from its callers.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Set factories.
 */
public class Sets
{
	@SafeVarargs
	public static <T> Set<T> fromArrayHS(T... vals)
	{
		return new HashSet<>(Arrays.asList(vals));
	}

	@SafeVarargs
	public static <T> Set<T> fromArrayLHS(T... vals)
	{
		return new LinkedHashSet<>(Arrays.asList(vals));
	}

	/** A new insertion-ordered set of base's members followed by more. */
	@SafeVarargs
	public static <T> Set<T> appendLHS(Collection<? extends T> base, T... more)
	{
		Set<T> ans = new LinkedHashSet<>(base);
		ans.addAll(Arrays.asList(more));
		return ans;
	}
}
