// Replacement for the old physics-units library type Unit (not served): written from its callers.
package org.jscience.physics.units;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A unit: a factor num/den to the SI base units and the exponents of the base dimensions (metre,
 * second). The factor is kept as a fraction of whole numbers where it can be, so a conversion
 * rounds once. Angles and percentages are dimensionless ratios. Q only tags the kind.
 */
public class Unit<Q> implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final Unit<?> ONE = new Unit<>("", 1, 1, new int[2]);

	private final String d_symbol;
	private final double d_num;
	private final double d_den;
	private final int[] d_dims;

	private Unit(String symbol, double num, double den, int[] dims)
	{
		d_symbol = symbol;
		d_num = num;
		d_den = den;
		d_dims = dims;
	}

	static Unit<?> base(String symbol, int dim)
	{
		int[] d = new int[2];
		d[dim] = 1;
		return new Unit<>(symbol, 1, 1, d);
	}

	/** This unit times num/den, named symbol. */
	<R> Unit<R> scaled(String symbol, double num, double den)
	{
		return new Unit<>(symbol, d_num * num, d_den * den, d_dims);
	}

	public Unit<?> times(Unit<?> u)
	{
		return combine(u, 1, d_symbol.isEmpty() ? u.d_symbol : d_symbol + "*" + u.d_symbol);
	}

	public Unit<?> divide(Unit<?> u)
	{
		return combine(u, -1, (d_symbol.isEmpty() ? "1" : d_symbol) + "/" + u.d_symbol);
	}

	public Unit<?> pow(int n)
	{
		Unit<?> r = ONE;
		for (int i = 0; i < Math.abs(n); i++)
			r = n > 0 ? r.times(this) : r.divide(this);
		return new Unit<>(d_symbol + "^" + n, r.d_num, r.d_den, r.d_dims);
	}

	private Unit<?> combine(Unit<?> u, int sign, String symbol)
	{
		int[] d = new int[2];
		for (int i = 0; i < 2; i++)
			d[i] = d_dims[i] + sign * u.d_dims[i];
		return sign > 0 ? new Unit<>(symbol, d_num * u.d_num, d_den * u.d_den, d)
			: new Unit<>(symbol, d_num * u.d_den, d_den * u.d_num, d);
	}

	public boolean isCompatible(Unit<?> u)
	{
		return Arrays.equals(d_dims, u.d_dims);
	}

	/** Converts v in this unit to unit u; throws when the dimensions differ. */
	public double convert(double v, Unit<?> u)
	{
		if (!isCompatible(u))
			throw new IllegalArgumentException("Cannot convert " + this + " to " + u);
		return v * (d_num * u.d_den) / (d_den * u.d_num);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Unit))
			return false;
		Unit<?> u = (Unit<?>) o;
		return isCompatible(u) && d_num * u.d_den == u.d_num * d_den;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(d_num / d_den) * 31 + Arrays.hashCode(d_dims);
	}

	@Override
	public String toString()
	{
		return d_symbol;
	}
}
