/*
 * Checks the CurveUtil conversions among constant, uniform, normal, log-normal and discrete
 * curves, along with its urn statistics. Values are UnitDoubles in metres. Each call also takes an
 * int which, for null input, picks the SI unit of the zero result: seconds for 1 and metres for 0
 * in these tests. A curve kind with no conversion makes the call throw.
 */
package merlin.data.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jscience.physics.units.SI;
import org.junit.Test;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.UrnUtil;

public class CurveUtilTest
{
	private static UnitDouble m(double v)
	{
		return new UnitDouble(v, SI.METER);
	}

	/**
	 * Builds an urn that weighs each value equally, for example 0.5 each for two values.
	 */
	private static IUrn<UnitDouble> urn(UnitDouble... vals)
	{
		Map<UnitDouble, Double> w = new LinkedHashMap<>();
		for (UnitDouble v : vals)
			w.put(v, 1.0 / vals.length);
		return UrnUtil.newUrn(w);
	}

	@Test
	public void constantTakesTheMidpointOfARangeAndTheAverageOfANormal()
	{
		// A uniform range of 2..6 becomes the constant 4, its midpoint.
		assertEquals(4.0, CurveUtil.toConstantCurve((IDistributedVal) new UniformCurve(m(2), m(6)), 0).getMax().get(SI.METER), 1e-12);
		StdNormCurve n = new StdNormCurve(m(1), m(9), m(3), m(1));
		// The normal gives 3, not 5, which is the midpoint of its first two values, 1 and 9.
		assertEquals(3.0, CurveUtil.toConstantCurve((IDistributedVal) n, 0).getMax().get(SI.METER), 1e-12);
	}

	@Test
	public void rangeBecomesNormalSpanningSixDeviationsAndBack()
	{
		// The range 2..8 becomes a mean of 5 and a standard deviation of (8 - 2) / 6 = 1. Going
		// back, 5 plus or minus 3 deviations gives 2..8 again.
		StdNormCurve n = CurveUtil.toStdNormCurve((IDistributedVal) new UniformCurve(m(2), m(8)), 0);
		assertEquals(5.0, n.getAvg().get(SI.METER), 1e-12);
		assertEquals(1.0, n.getStdDev().get(SI.METER), 1e-12);
		UniformCurve u = CurveUtil.toUniformCurve((IDistributedVal) n, 0);
		assertEquals(2.0, u.getMin().get(SI.METER), 1e-12);
		assertEquals(8.0, u.getMax().get(SI.METER), 1e-12);
		UniformCurve c = CurveUtil.toUniformCurve((IDistributedVal) new ConstantCurve(m(3)), 0);
		// A constant turns into a range of zero width.
		assertEquals(c.getMin().get(SI.METER), c.getMax().get(SI.METER), 0);
	}

	@Test
	public void urnStatsCountEachDistinctValueOnceAcrossUnits()
	{
		// 200 cm is 2 m, so the values 1, 2 and 6 m average 3 m whatever their weights.
		Map<UnitDouble, Double> w = new LinkedHashMap<>();
		w.put(m(1), 0.1);
		w.put(new UnitDouble(200, SI.CENTI(SI.METER)), 0.1);
		w.put(m(6), 0.8);
		// Weighted, the average would be 0.1 + 0.2 + 4.8 = 5.1, so getting 3 shows that the
		// weights are ignored. The 200 cm entry counts as the 2 m value.
		CurveUtil.UrnStats s = CurveUtil.getUrnStats(UrnUtil.newUrn(w), 0);
		assertEquals(1.0, s.min.get(SI.METER), 1e-12);
		assertEquals(6.0, s.max.get(SI.METER), 1e-12);
		assertEquals(3.0, s.avg.get(SI.METER), 1e-12);
	}

	@Test
	public void nonUrnBecomesOneValueUrnAndUrnFeedsTheOtherKinds()
	{
		// A non-urn curve collapses to an urn with one value: here 4, the midpoint of 2..6, with
		// weight 1.
		IUrn<UnitDouble> one = CurveUtil.toDiscreteCurve((IDistributedVal) new UniformCurve(m(2), m(6)), 0);
		assertEquals(1, one.getWeights().size());
		assertEquals(1.0, one.getWeights().get(m(4)), 1e-12);
		// The urn's values 2 and 8 are used as a range, giving the same mean 5 and deviation 1 as
		// the uniform case above.
		StdNormCurve n = CurveUtil.toStdNormCurve((IDistributedVal) urn(m(2), m(8)), 0);
		assertEquals(5.0, n.getAvg().get(SI.METER), 1e-12);
		assertEquals(1.0, n.getStdDev().get(SI.METER), 1e-12);
	}

	@Test
	public void nullGivesZeroInTheKindsSIUnitAndUnknownKindsThrow()
	{
		assertEquals(SI.SECOND, CurveUtil.toConstantCurve(null, 1).getMax().getUnit());
		assertEquals(0.0, CurveUtil.toLogNormCurve(null, 0).getMax().get(SI.METER), 0);
		try
		{
			// A lambda curve is a kind with no conversion, and assertTrue(false) fails the test if
			// no exception is thrown.
			CurveUtil.toUniformCurve(r -> m(1), 0);
			assertTrue(false);
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getMessage().startsWith("No conversion exists"));
		}
	}
}
