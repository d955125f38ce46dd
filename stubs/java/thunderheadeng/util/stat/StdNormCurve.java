// Replacement for the maker's utility library type StdNormCurve: written from its callers.
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

/**
 * Normal distribution with the given mean and standard deviation, truncated to [min, max].
 */
public class StdNormCurve extends ABoundedCurve
{
	private static final long serialVersionUID = 1L;

	public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev)
	{
		super(min, max, mean, stdDev);
	}

	public UnitDouble getStdDev()
	{
		return d_dev;
	}

	@Override
	double draw(Random r, double avg, double dev)
	{
		return avg + dev * r.nextGaussian();
	}

	@Override
	public String toString()
	{
		return "normal(u=" + d_avg + ", s=" + d_dev + ")[" + d_min + ", " + d_max + "]";
	}
}
