// Replacement for the maker's utility library: common part of its bounded curve types, written from their callers.
package thunderheadeng.util.stat;

import java.util.Arrays;
import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A distribution limited to [min, max] with an average and a deviation. Draws are in the
 * average's unit. Equal by class and content.
 */
abstract class ABoundedCurve implements ICurve<UnitDouble>
{
	private static final long serialVersionUID = 1L;

	protected final UnitDouble d_min, d_max, d_avg, d_dev;

	ABoundedCurve(UnitDouble min, UnitDouble max, UnitDouble avg, UnitDouble dev)
	{
		d_min = min;
		d_max = max;
		d_avg = avg;
		d_dev = dev;
	}

	@Override
	public UnitDouble getMin()
	{
		return d_min;
	}

	@Override
	public UnitDouble getMax()
	{
		return d_max;
	}

	@Override
	public UnitDouble getAvg()
	{
		return d_avg;
	}

	/** One draw in the average's unit, before limiting to [min, max]; NaN when none can be made. */
	abstract double draw(Random r, double avg, double dev);

	/** Draws until a value falls in [min, max] (at most 100 tries), else the limited average. */
	@Override
	public UnitDouble getValue(Random r)
	{
		Unit<?> u = d_avg.getUnit();
		double lo = d_min.get(u), hi = d_max.get(u), avg = d_avg.get(u), dev = d_dev.get(u);
		if (r != null && dev > 0 && hi > lo)
			for (int i = 0; i < 100; i++)
			{
				double v = draw(r, avg, dev);
				if (v >= lo && v <= hi)
					return new UnitDouble(v, u);
			}
		return new UnitDouble(Math.max(lo, Math.min(hi, avg)), u);
	}

	@Override
	public boolean equals(Object o)
	{
		return o != null && o.getClass() == getClass()
				&& Arrays.equals(new Object[] { d_min, d_max, d_avg, d_dev }, new Object[] { ((ABoundedCurve) o).d_min, ((ABoundedCurve) o).d_max, ((ABoundedCurve) o).d_avg, ((ABoundedCurve) o).d_dev });
	}

	@Override
	public int hashCode()
	{
		return getClass().hashCode() ^ Arrays.hashCode(new Object[] { d_min, d_max, d_avg, d_dev });
	}
}
