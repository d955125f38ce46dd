// Replacement for the maker's utility library type LogNormCurve: written from its callers.
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

/**
 * Log-normal distribution whose own mean and standard deviation are given, truncated to
 * [min, max].
 */
public class LogNormCurve extends ABoundedCurve
{
	private static final long serialVersionUID = 1L;

	public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stDev)
	{
		super(min, max, mean, stDev);
	}

	public UnitDouble getStDev()
	{
		return d_dev;
	}

	@Override
	double draw(Random r, double avg, double dev)
	{
		if (avg <= 0)
			return Double.NaN;
		double s2 = Math.log(1 + dev * dev / (avg * avg));
		return Math.exp(Math.log(avg) - s2 / 2 + Math.sqrt(s2) * r.nextGaussian());
	}

	@Override
	public String toString()
	{
		return "lognormal(u=" + d_avg + ", s=" + d_dev + ")[" + d_min + ", " + d_max + "]";
	}
}
