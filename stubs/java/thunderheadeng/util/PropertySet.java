// Replacement for the maker's utility library type PropertySet: written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A plain IPropertySet held in a map keyed by the Prop objects.
 */
public class PropertySet implements IPropertySet, Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private HashMap<Prop<?>, Object> d_vals = new HashMap<>();

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Prop<T> key)
	{
		return d_vals.containsKey(key) ? (T) d_vals.get(key) : key.defVal;
	}

	@Override
	public <T> void set(Prop<T> key, T value)
	{
		d_vals.put(key, value);
	}

	@Override
	public <T> void remove(Prop<T> key)
	{
		d_vals.remove(key);
	}

	@Override
	public <T> boolean isDefined(Prop<T> key)
	{
		return d_vals.containsKey(key);
	}

	public void clear()
	{
		d_vals.clear();
	}

	/** Copies every property defined in o into this set. */
	public void merge(PropertySet o)
	{
		d_vals.putAll(o.d_vals);
	}

	@SuppressWarnings("unchecked")
	@Override
	public PropertySet clone()
	{
		try
		{
			PropertySet ans = (PropertySet) super.clone();
			ans.d_vals = (HashMap<Prop<?>, Object>) d_vals.clone();
			return ans;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString()
	{
		return d_vals.toString();
	}
}
