// Replacement for the maker's utility library type IntVR: written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * A range of valid int values bounded below.
 */
public class IntVR implements Predicate<Integer>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final int d_min;
	private final boolean d_incl;

	private IntVR(int min, boolean inclusive)
	{
		d_min = min;
		d_incl = inclusive;
	}

	public static IntVR above(int min, boolean inclusive)
	{
		return new IntVR(min, inclusive);
	}

	@Override
	public boolean test(Integer v)
	{
		return v != null && (d_incl ? v >= d_min : v > d_min);
	}

	@Override
	public String toString()
	{
		return (d_incl ? ">= " : "> ") + d_min;
	}
}
