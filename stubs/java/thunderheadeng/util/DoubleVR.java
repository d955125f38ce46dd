// Replacement for the maker's utility library type DoubleVR: written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * A range of valid double values, each end open, closed or unbounded.
 */
public class DoubleVR implements Predicate<Double>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final double d_min, d_max;
	private final boolean d_minIncl, d_maxIncl;

	private DoubleVR(double min, double max, boolean minIncl, boolean maxIncl)
	{
		d_min = min;
		d_max = max;
		d_minIncl = minIncl;
		d_maxIncl = maxIncl;
	}

	public static DoubleVR above(double min, boolean inclusive)
	{
		return new DoubleVR(min, Double.POSITIVE_INFINITY, inclusive, true);
	}

	public static DoubleVR between(double min, double max, boolean minIncl, boolean maxIncl)
	{
		return new DoubleVR(min, max, minIncl, maxIncl);
	}

	@Override
	public boolean test(Double v)
	{
		return v != null && !v.isNaN() && (d_minIncl ? v >= d_min : v > d_min) && (d_maxIncl ? v <= d_max : v < d_max);
	}

	@Override
	public String toString()
	{
		if (d_max == Double.POSITIVE_INFINITY)
			return (d_minIncl ? ">= " : "> ") + d_min;
		return (d_minIncl ? "[" : "(") + d_min + ", " + d_max + (d_maxIncl ? "]" : ")");
	}
}
