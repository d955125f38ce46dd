// Replacement for the maker's utility library type AEventRec: written from its callers.
package thunderheadeng.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The events of one class of objects within an Events batch: objects added, removed and changed,
 * and the keys named by the changes.
 */
public abstract class AEventRec
{
	final Set<Object> d_added = new LinkedIdentityHashSet<>();
	final Set<Object> d_removed = new LinkedIdentityHashSet<>();
	final Set<Object> d_changed = new LinkedIdentityHashSet<>();
	final Set<Object> d_keys = new LinkedHashSet<>();

	public Collection<Object> getAddedObjs()
	{
		return d_added;
	}

	public Collection<Object> getRemovedObjs()
	{
		return d_removed;
	}

	public Collection<Object> getChangedObjs()
	{
		return d_changed;
	}

	/** The keys passed with the changes. */
	public Collection<Object> getKeys()
	{
		return d_keys;
	}

	public boolean isModified()
	{
		return !(d_added.isEmpty() && d_removed.isEmpty() && d_changed.isEmpty());
	}

	void addAll(AEventRec o)
	{
		d_added.addAll(o.d_added);
		d_removed.addAll(o.d_removed);
		d_changed.addAll(o.d_changed);
		d_keys.addAll(o.d_keys);
	}
}
