// Replacement for the maker's utility library type Events: written from its callers.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A batch of events, one record (channel) per class of the objects involved.
 */
public class Events
{
	private static final class Rec extends AEventRec
	{
	}

	private final Map<Class<?>, AEventRec> d_recs = new LinkedHashMap<>();

	private AEventRec rec(Object obj)
	{
		return d_recs.computeIfAbsent(obj.getClass(), c -> new Rec());
	}

	void changed(Object src, Object... keys)
	{
		AEventRec r = rec(src);
		r.d_changed.add(src);
		for (Object k : keys)
			r.d_keys.add(k);
	}

	void added(Object parent, Object child)
	{
		if (parent != null)
			rec(parent).d_changed.add(parent);
		rec(child).d_added.add(child);
	}

	void removed(Object parent, Object child)
	{
		if (parent != null)
			rec(parent).d_changed.add(parent);
		rec(child).d_removed.add(child);
	}

	void addAll(Events o)
	{
		o.d_recs.forEach((c, r) -> d_recs.computeIfAbsent(c, k -> new Rec()).addAll(r));
	}

	public boolean isEmpty()
	{
		return d_recs.isEmpty();
	}

	/** The events of the objects that are instances of cls, merged into one record. */
	public <T> AEventRec getEvents(Class<T> cls)
	{
		AEventRec ans = new Rec();
		getAffectedChannels(cls).forEach(ans::addAll);
		return ans;
	}

	/** The records of the classes that are cls or extend it. */
	public Collection<AEventRec> getAffectedChannels(Class<?> cls)
	{
		Collection<AEventRec> ans = new ArrayList<>();
		d_recs.forEach((c, r) ->
		{
			if (cls.isAssignableFrom(c))
				ans.add(r);
		});
		return ans;
	}
}
