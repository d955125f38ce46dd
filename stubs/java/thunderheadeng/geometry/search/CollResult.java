// Replacement for the maker's geometry library type CollResult: written from its callers.
package thunderheadeng.geometry.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

/** Collects the found objects that are of type T and pass the filter. */
public class CollResult<S, T> implements IResult<S>
{
	public final Collection<T> coll;
	private final Class<T> d_type;
	private final Predicate<? super T> d_filter;

	public CollResult(Class<T> type, Predicate<? super T> filter)
	{
		this(new ArrayList<>(), type, filter);
	}

	public CollResult(Collection<T> out, Class<T> type)
	{
		this(out, type, t -> true);
	}

	private CollResult(Collection<T> out, Class<T> type, Predicate<? super T> filter)
	{
		coll = out;
		d_type = type;
		d_filter = filter;
	}

	@Override
	public void mark(S obj, Containment c)
	{
		if (d_type.isInstance(obj) && d_filter.test(d_type.cast(obj)))
		{
			coll.add(d_type.cast(obj));
		}
	}
}
