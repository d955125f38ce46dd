// Replacement for the maker's units library type UnitDoubleVR: written from its callers.
package thunderheadeng.units;

import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

/** A range of valid values with units: a lower bound (inclusive or not) or no bound. */
public class UnitDoubleVR implements Predicate<UnitDouble>
{
	private final UnitDouble d_min;
	private final boolean d_inclusive;

	private UnitDoubleVR(UnitDouble min, boolean inclusive)
	{
		d_min = min;
		d_inclusive = inclusive;
	}

	public static UnitDoubleVR above(double min, Unit<?> unit, boolean inclusive)
	{
		return new UnitDoubleVR(new UnitDouble(min, unit), inclusive);
	}

	public static UnitDoubleVR unbounded()
	{
		return new UnitDoubleVR(null, true);
	}

	/** True when v lies in the range; null is not. */
	@Override
	public boolean test(UnitDouble v)
	{
		if (v == null || d_min == null)
			return v != null;
		double x = v.get(d_min.getUnit()), m = d_min.getValueNoUnit();
		return d_inclusive ? x >= m : x > m;
	}

	@Override
	public String toString()
	{
		return d_min == null ? "any value" : (d_inclusive ? ">= " : "> ") + d_min;
	}
}
