/*
 * Converts a distributed UnitDouble value into constant, uniform, normal, log-normal or discrete
 * (urn) form. Each converter returns the input as it is when it already has the target type. It
 * builds zero values in baseUnitType for null input and throws RuntimeException for any other
 * unhandled type. Urns are reduced to the minimum, maximum and mean of their unique values by
 * getUrnStats. Whenever a spread must be invented from a range, it is range/6, which treats the
 * range as ±3 standard deviations.
 */
package merlin.data.stat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.UrnUtil;

public class CurveUtil
{
	public static ConstantCurve toConstantCurve(final IDistributedVal<UnitDouble> dv, final int baseUnitType)
	{
		if (dv instanceof ConstantCurve)
		{
			return (ConstantCurve) dv;
		}
		else if (dv instanceof UniformCurve)
		{
			UniformCurve uni = (UniformCurve) dv;
			// Midpoint of the range: min 2 and max 8 give a constant 5.
			return new ConstantCurve(uni.getMax().add(uni.getMin()).scale(0.5d));
		}
		else if (dv instanceof StdNormCurve)
		{
			return new ConstantCurve(((StdNormCurve) dv).getAvg());
		}
		else if (dv instanceof LogNormCurve)
		{
			return new ConstantCurve(((LogNormCurve) dv).getAvg());
		}
		else if (dv instanceof IUrn)
		{
			// Uses the plain mean of unique values, so urn weights and repeats do not shift it.
			return new ConstantCurve(getUrnStats((IUrn<UnitDouble>) dv, baseUnitType).avg);
		}
		else if (dv == null)
		{
			return new ConstantCurve(SIUS.newud(0, baseUnitType));
		}
		else
		{
			throw new RuntimeException("No conversion exists for type " + dv.getClass().getName());
		}
	}

	public static UniformCurve toUniformCurve(final IDistributedVal<UnitDouble> dv, final int baseUnitType)
	{
		if (dv instanceof ConstantCurve)
		{
			ConstantCurve c = (ConstantCurve) dv;
			// A constant becomes a zero-width range with both ends at its getMax value.
			return new UniformCurve(c.getMax(), c.getMax());
		}
		else if (dv instanceof UniformCurve)
		{
			return (UniformCurve) dv;
		}
		else if (dv instanceof StdNormCurve)
		{
			StdNormCurve gc = (StdNormCurve) dv;
			return new UniformCurve(gc.getMin(), gc.getMax());
		}
		else if (dv instanceof LogNormCurve)
		{
			LogNormCurve lc = (LogNormCurve) dv;
			return new UniformCurve(lc.getMin(), lc.getMax());
		}
		else if (dv instanceof IUrn)
		{
			UrnStats urnStats = getUrnStats((IUrn<UnitDouble>) dv, baseUnitType);
			return new UniformCurve(urnStats.min, urnStats.max);
		}
		else if (dv == null)
		{
			return new UniformCurve(SIUS.newud(0, baseUnitType),
																								SIUS.newud(0, baseUnitType));
		}
		else
		{
			throw new RuntimeException("No conversion exists for type " + dv.getClass().getName());
		}
	}

	public static StdNormCurve toStdNormCurve(final IDistributedVal<UnitDouble> dv, final int baseUnitType)
	{
		if (dv instanceof ConstantCurve)
		{
			ConstantCurve c = (ConstantCurve) dv;
			// min, max and average all equal the constant, with a zero deviation in baseUnitType.
			return new StdNormCurve(c.getMax(), c.getMax(), c.getMax(), SIUS.newud(0, baseUnitType));
		}
		else if (dv instanceof UniformCurve)
		{
			UniformCurve uni = (UniformCurve) dv;

			// A uniform range 2 to 8 becomes average 5 and deviation (8−2)/6 = 1.
			return new StdNormCurve(uni.getMin(), uni.getMax(),
																										uni.getMax().add(uni.getMin()).scale(0.5),
																										uni.getMax().sub(uni.getMin()).scale(1.0 / 6.0));
		}
		else if (dv instanceof StdNormCurve)
		{
			return (StdNormCurve) dv;
		}
		else if (dv instanceof LogNormCurve)
		{
			LogNormCurve lc = (LogNormCurve) dv;
			return new StdNormCurve(lc.getMin(), lc.getMax(), lc.getAvg(), lc.getStDev());
		}
		else if (dv instanceof IUrn)
		{
			UrnStats urnStats = getUrnStats((IUrn<UnitDouble>) dv, baseUnitType);

			return new StdNormCurve(urnStats.min, urnStats.max,
																										urnStats.max.add(urnStats.min).scale(0.5),
																										urnStats.max.sub(urnStats.min).scale(1.0 / 6.0));
		}
		else if (dv == null)
		{
			UnitDouble zero = SIUS.newud(0, baseUnitType);
			return new StdNormCurve(zero, zero, zero, zero);
		}
		else
		{
			throw new RuntimeException("No conversion exists for type " + dv.getClass().getName());
		}
	}

	public static LogNormCurve toLogNormCurve(final IDistributedVal<UnitDouble> dv, final int baseUnitType)
	{
		if (dv instanceof ConstantCurve)
		{
			ConstantCurve c = (ConstantCurve) dv;
			return new LogNormCurve(c.getMax(), c.getMax(), c.getMax(), SIUS.newud(0, baseUnitType));
		}
		else if (dv instanceof UniformCurve)
		{
			UniformCurve uni = (UniformCurve) dv;
			return new LogNormCurve(uni.getMin(), uni.getMax(),
																										uni.getMax().add(uni.getMin()).scale(0.5),
																										uni.getMax().sub(uni.getMin()).scale(1.0 / 6.0));
		}
		else if (dv instanceof StdNormCurve)
		{
			StdNormCurve gc = (StdNormCurve) dv;
			return new LogNormCurve(gc.getMin(), gc.getMax(), gc.getAvg(), gc.getStdDev());
		}
		else if (dv instanceof LogNormCurve)
		{
			return (LogNormCurve) dv;
		}
		else if (dv instanceof IUrn)
		{
			UrnStats urnStats = getUrnStats((IUrn<UnitDouble>) dv, baseUnitType);

			return new LogNormCurve(urnStats.min, urnStats.max,
																										urnStats.max.add(urnStats.min).scale(0.5),
																										urnStats.max.sub(urnStats.min).scale(1.0 / 6.0));
		}
		else if (dv == null)
		{
			UnitDouble zero = SIUS.newud(0, baseUnitType);
			return new LogNormCurve(zero, zero, zero, zero);
		}
		else
		{
			throw new RuntimeException("No conversion exists for type " + dv.getClass().getName());
		}
	}

	public static IUrn<UnitDouble> toDiscreteCurve(final IDistributedVal<UnitDouble> dv, final int baseUnitType)
	{
		if (dv instanceof IUrn)
		{
			return (IUrn<UnitDouble>) dv;
		}
		else
		{
			// Any non-urn, including null, is collapsed to its constant average and wrapped as a
			// one-value urn with weight 1.0; an unhandled type still throws through
			// toConstantCurve.
			return UrnUtil.newUrn(Collections.singletonMap(toConstantCurve(dv, baseUnitType).getAvg(), 1.0));
		}
	}

	/**
	 * Get the min, max, and avg of the urn's unique values
	 */
	public static UrnStats getUrnStats(final IUrn<UnitDouble> urn, final int baseUnitType)
	{
		List<UnitDouble> unique = new ArrayList<>();
		urn.getUnique(unique);
		// An empty urn yields zero for min, max and average in baseUnitType instead of failing on
		// get(0).
		if (unique.isEmpty())
		{
			return new UrnStats(SIUS.newud(0, baseUnitType),
																											SIUS.newud(0, baseUnitType),
																											SIUS.newud(0, baseUnitType));
		}

		// The total starts at zero in the first value's units, and the average is read back in
		// those same units.
		Unit<?> units = unique.get(0).getUnit();
		UnitDouble total = new UnitDouble(0.0, units);
		UnitDouble min = unique.get(0);
		UnitDouble max = unique.get(0);
		for (UnitDouble ud : unique)
		{
			total = total.add(ud);

			if (ud.lt(min, 0.0))
			{
				min = ud;
			}
			if (ud.gt(max, 0.0))
			{
				max = ud;
			}
		}
		// Unique values {1, 2, 6} give total 9, average 9/3 = 3, min 1 and max 6.
		UnitDouble average = new UnitDouble(total.get(units) / unique.size(), units);
		return new UrnStats(min, max, average);
	}

	/**
	 * Immutable holder of the three summary values that getUrnStats returns.
	 */
	public static class UrnStats
	{
		public final UnitDouble min;
		public final UnitDouble max;
		public final UnitDouble avg;

		public UrnStats(final UnitDouble min, final UnitDouble max, final UnitDouble avg)
		{
			this.min = min;
			this.max = max;
			this.avg = avg;
		}
	}
}
