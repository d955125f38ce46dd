// Replacement for the maker's utility library type LinkedIdentityHashMap: written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A Map that compares its keys by identity and iterates in insertion order.
 */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** A key wrapper with identity equality. */
	private static final class Id implements Serializable
	{
		private static final long serialVersionUID = 1L;
		final Object o;

		Id(Object o)
		{
			this.o = o;
		}

		@Override
		public boolean equals(Object x)
		{
			return x instanceof Id && ((Id) x).o == o;
		}

		@Override
		public int hashCode()
		{
			return System.identityHashCode(o);
		}
	}

	private final LinkedHashMap<Id, V> d_map = new LinkedHashMap<>();

	@Override
	public V put(K key, V value)
	{
		return d_map.put(new Id(key), value);
	}

	@Override
	public V get(Object key)
	{
		return d_map.get(new Id(key));
	}

	@Override
	public boolean containsKey(Object key)
	{
		return d_map.containsKey(new Id(key));
	}

	@Override
	public V remove(Object key)
	{
		return d_map.remove(new Id(key));
	}

	@Override
	public void clear()
	{
		d_map.clear();
	}

	@Override
	public int size()
	{
		return d_map.size();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return new AbstractSet<Map.Entry<K, V>>()
		{
			@Override
			public Iterator<Map.Entry<K, V>> iterator()
			{
				Iterator<Map.Entry<Id, V>> it = d_map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>()
				{
					@Override
					public boolean hasNext()
					{
						return it.hasNext();
					}

					@SuppressWarnings("unchecked")
					@Override
					public Map.Entry<K, V> next()
					{
						Map.Entry<Id, V> e = it.next();
						return new AbstractMap.SimpleEntry<K, V>((K) e.getKey().o, e.getValue())
						{
							private static final long serialVersionUID = 1L;

							@Override
							public V setValue(V v)
							{
								super.setValue(v);
								return e.setValue(v);
							}
						};
					}

					@Override
					public void remove()
					{
						it.remove();
					}
				};
			}

			@Override
			public int size()
			{
				return d_map.size();
			}
		};
	}
}
