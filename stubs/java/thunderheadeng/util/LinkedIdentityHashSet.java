// Replacement for the maker's utility library type LinkedIdentityHashSet: written from its callers.
package thunderheadeng.util;

import java.util.Collection;

/**
 * A Set that compares its members by identity and iterates in insertion order.
 */
public class LinkedIdentityHashSet<T> extends IdentityHashSet<T>
{
	private static final long serialVersionUID = 1L;

	public LinkedIdentityHashSet()
	{
		super(new LinkedIdentityHashMap<>());
	}

	public LinkedIdentityHashSet(Collection<? extends T> c)
	{
		this();
		addAll(c);
	}
}
