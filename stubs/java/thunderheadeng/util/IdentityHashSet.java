// Replacement for the maker's utility library type IdentityHashSet: written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A Set that compares its members by identity.
 */
public class IdentityHashSet<T> extends AbstractSet<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Map<T, Boolean> d_map;

	public IdentityHashSet()
	{
		this(new IdentityHashMap<>());
	}

	public IdentityHashSet(Collection<? extends T> c)
	{
		this();
		addAll(c);
	}

	/** A set kept in the given identity map (a subclass picks its iteration order). */
	IdentityHashSet(Map<T, Boolean> map)
	{
		d_map = map;
	}

	@Override
	public boolean add(T o)
	{
		return d_map.put(o, Boolean.TRUE) == null;
	}

	@Override
	public boolean contains(Object o)
	{
		return d_map.containsKey(o);
	}

	@Override
	public boolean remove(Object o)
	{
		return d_map.remove(o) != null;
	}

	@Override
	public void clear()
	{
		d_map.clear();
	}

	@Override
	public Iterator<T> iterator()
	{
		return d_map.keySet().iterator();
	}

	@Override
	public int size()
	{
		return d_map.size();
	}
}
