// Replacement for the maker's utility library type TieBreaker: written from its callers.
package thunderheadeng.util;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A Comparator that orders as the given one but never returns 0 for two distinct objects, so a
 * sorted map keeps both. Ties are broken by a stable per-object order.
 */
public class TieBreaker<T> implements Comparator<T>
{
	private final Comparator<T> d_cmp;
	private final Map<Object, Long> d_seq = new IdentityHashMap<>();

	public TieBreaker(Comparator<T> cmp)
	{
		d_cmp = cmp;
	}

	@Override
	public int compare(T a, T b)
	{
		int c = d_cmp.compare(a, b);
		if (c != 0 || a == b)
			return c;
		c = Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
		if (c != 0)
			return c;
		synchronized (d_seq)
		{
			return Long.compare(d_seq.computeIfAbsent(a, k -> (long) d_seq.size()), d_seq.computeIfAbsent(b, k -> (long) d_seq.size()));
		}
	}
}
