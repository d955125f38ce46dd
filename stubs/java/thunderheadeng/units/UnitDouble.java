// Replacement for the maker's units library type UnitDouble: written from its callers.
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/** An immutable value with its unit; get(unit) converts. Arithmetic keeps the receiver's unit. */
public class UnitDouble implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final double d_value;
	private final Unit<?> d_unit;

	public UnitDouble(double value, Unit<?> unit)
	{
		d_value = value;
		d_unit = unit;
	}

	/** The value in unit; throws when the unit's dimension differs. */
	public double get(Unit<?> unit)
	{
		return d_unit.convert(d_value, unit);
	}

	public double getValue(Unit<?> unit)
	{
		return get(unit);
	}

	/** The bare number, in this value's own unit. */
	public double getValueNoUnit()
	{
		return d_value;
	}

	public Unit<?> getUnit()
	{
		return d_unit;
	}

	public UnitDouble convert(Unit<?> unit)
	{
		return new UnitDouble(get(unit), unit);
	}

	public UnitDouble add(UnitDouble o)
	{
		return new UnitDouble(d_value + o.get(d_unit), d_unit);
	}

	public UnitDouble sub(UnitDouble o)
	{
		return new UnitDouble(d_value - o.get(d_unit), d_unit);
	}

	public UnitDouble scale(double f)
	{
		return new UnitDouble(d_value * f, d_unit);
	}

	public UnitDouble multiply(UnitDouble o)
	{
		return new UnitDouble(d_value * o.d_value, d_unit.times(o.d_unit));
	}

	/** True when this is below o by more than tol (in this value's unit). */
	public boolean lt(UnitDouble o, double tol)
	{
		return d_value < o.get(d_unit) - tol;
	}

	/** True when this is above o by more than tol (in this value's unit). */
	public boolean gt(UnitDouble o, double tol)
	{
		return d_value > o.get(d_unit) + tol;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof UnitDouble && ((UnitDouble) o).d_value == d_value && ((UnitDouble) o).d_unit.equals(d_unit);
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(d_value) * 31 + d_unit.hashCode();
	}

	@Override
	public String toString()
	{
		return (d_value + " " + d_unit).trim();
	}
}
