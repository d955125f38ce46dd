// Replacement for the maker's utility library type ConstantCurve: written from its callers.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;

import thunderheadeng.units.UnitDouble;

/**
 * A distribution with one value: min = max = average = every draw.
 */
public class ConstantCurve<T extends UnitDouble> implements ICurve<T>
{
	private static final long serialVersionUID = 1L;

	private final T d_val;

	public ConstantCurve(T val)
	{
		d_val = val;
	}

	public T getValue()
	{
		return d_val;
	}

	@Override
	public T getValue(Random r)
	{
		return d_val;
	}

	@Override
	public T getMin()
	{
		return d_val;
	}

	@Override
	public T getMax()
	{
		return d_val;
	}

	@Override
	public T getAvg()
	{
		return d_val;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ConstantCurve && Objects.equals(d_val, ((ConstantCurve<?>) o).d_val);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(d_val);
	}

	@Override
	public String toString()
	{
		return String.valueOf(d_val);
	}
}
