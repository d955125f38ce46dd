/*
 * Turns a distributed value into short display text, picking the layout by the value's runtime
 * curve type.
 */
package merlin.gui.stat;

import merlin.Intl;
import merlin.data.stat.CurveUtil;
import merlin.gui.guiUtil;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

public class guiCurveUtil {
    public static String format(final IDistributedVal<UnitDouble> dv) {
        // Uses -1 for sigDigits, which is handed unchanged to guiUtil.format, as every digit count
        // here is.
        return format(dv, -1);
    }
    
    public static String format(final IDistributedVal<UnitDouble> dv, final int sigDigits) {
        if (dv instanceof StdNormCurve) {
            final StdNormCurve curve = (StdNormCurve) dv;
            // Normal curves show mean, deviation and range. With mean 10, deviation 2, min 4 and
            // max 16 the pattern gives u=10 s=2 [4, 16], each number as guiUtil.format writes it.
            return String.format("u=%s s=%s [%s, %s]", guiUtil.format(curve.getAvg(), sigDigits),
                    guiUtil.format(curve.getStdDev(), sigDigits), guiUtil.format(curve.getMin(), sigDigits),
                    guiUtil.format(curve.getMax(), sigDigits));
        } else if (dv instanceof UniformCurve) {
            final UniformCurve curve = (UniformCurve) dv;
            return String.format("[%s, %s]", guiUtil.format(curve.getMin(), sigDigits), guiUtil.format(curve.getMax(), sigDigits));
        } else if (dv instanceof ConstantCurve) {
            final ConstantCurve curve = (ConstantCurve) dv;
            // A constant curve is shown by its max alone.
            return guiUtil.format(curve.getMax(), sigDigits);
        } else if (dv instanceof LogNormCurve) {
            final LogNormCurve curve = (LogNormCurve) dv;
            return String.format("u=%s s=%s [%s, %s]", guiUtil.format(curve.getAvg(), sigDigits),
                    guiUtil.format(curve.getStDev(), sigDigits), guiUtil.format(curve.getMin(), sigDigits),
                    guiUtil.format(curve.getMax(), sigDigits));
        } else if (dv instanceof IUrn) {
            final IUrn<UnitDouble> urn = (IUrn<UnitDouble>) dv;
            // A discrete urn shows its min and max from the urn stats, then a space and the
            // translated word "discrete". The unit kind is not known here, so an empty urn's zeros
            // are dimensionless (kind 11).
            final CurveUtil.UrnStats stats = CurveUtil.getUrnStats(urn, 11);
            return String.format("[%s, %s] ", guiUtil.format(stats.min, sigDigits), guiUtil.format(stats.max, sigDigits)) + Intl.intl("discrete");
        } else {
            // Any other type gives an empty string, and so does null, because instanceof is false
            // for null.
            return "";
        }
    }
}
