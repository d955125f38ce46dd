package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The selected model objects, in selection order. Every change is reported on the model's event channel
 * with this model as source and {@link #SELECTION_CHANGED} as key.
 */
public class MerlinSelectionModel
{
	public static final Object SELECTION_CHANGED = "MerlinSelectionModel.SELECTION_CHANGED";

	private final MerlinData d_md;
	private final Set<Object> d_selected = new LinkedIdentityHashSet<>();

	public MerlinSelectionModel(MerlinData md)
	{
		d_md = md;
	}

	private void fire()
	{
		d_md.getEvents().changed(this, SELECTION_CHANGED);
	}

	public void set(Object obj)
	{
		set(Collections.singleton(obj));
	}

	/** Replaces the selection. */
	public void set(Collection<?> objs)
	{
		d_selected.clear();
		d_selected.addAll(objs);
		fire();
	}

	/** Adds to the selection. */
	public void selectAll(Collection<?> objs)
	{
		if (d_selected.addAll(objs))
			fire();
	}

	public void remove(Object obj)
	{
		if (d_selected.remove(obj))
			fire();
	}

	public void clear()
	{
		if (d_selected.isEmpty())
			return;
		d_selected.clear();
		fire();
	}

	public boolean isSelected(Object obj)
	{
		return d_selected.contains(obj);
	}

	/** Exactly one object is selected, and it is of the given type. */
	public boolean isSingleExclusive(Class<?> type)
	{
		return d_selected.size() == 1 && type.isInstance(d_selected.iterator().next());
	}

	/** The selected objects of the given type. */
	public <T> Collection<T> getSelected(Class<T> type)
	{
		List<T> ans = new ArrayList<>();
		for (Object o : d_selected)
			if (type.isInstance(o))
				ans.add(type.cast(o));
		return ans;
	}

	/** The selected objects of the given type, those inside selected composites included. */
	public <T> Set<T> getDeepSelected(Class<T> type)
	{
		return new LinkedIdentityHashSet<>(flatten(type));
	}

	public boolean isDeepEmpty(Class<?> type)
	{
		return flatten(type).isEmpty();
	}

	public <T> Collection<T> flatten(Class<T> type)
	{
		return flatten(type, x -> true);
	}

	/** As getDeepSelected, filtered, in selection order (an object may appear once per selected ancestor). */
	public <T> Collection<T> flatten(Class<T> type, Predicate<? super T> filter)
	{
		List<T> ans = new ArrayList<>();
		for (Object o : d_selected)
		{
			if (type.isInstance(o) && filter.test(type.cast(o)))
				ans.add(type.cast(o));
			if (o instanceof Composite)
				ans.addAll(((Composite<?>) o).flatten(type, filter));
		}
		return ans;
	}
}
