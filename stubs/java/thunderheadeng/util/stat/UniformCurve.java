// Replacement for the maker's utility library type UniformCurve: written from its callers.
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

/**
 * Uniform distribution over [min, max]; draws are in min's unit.
 */
public class UniformCurve extends ABoundedCurve
{
	private static final long serialVersionUID = 1L;

	public UniformCurve(UnitDouble min, UnitDouble max)
	{
		super(min, max, min.add(max).scale(0.5), max.sub(min).scale(0.5));
	}

	@Override
	double draw(Random r, double avg, double dev)
	{
		return avg + (2 * r.nextDouble() - 1) * dev;
	}

	@Override
	public String toString()
	{
		return "uniform[" + d_min + ", " + d_max + "]";
	}
}
