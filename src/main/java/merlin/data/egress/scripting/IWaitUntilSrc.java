/*
 * Describes three ways to give a wait-until time: one time (Simple), a list of times (Listed), or
 * a start time plus a repeating interval (Cycled). The static convert methods switch between these
 * forms. Each returns its input unchanged when it is already the target form; otherwise it builds
 * a new one and drops whatever the target cannot hold. Any other implementation trips the
 * assertion, and with assertions disabled the method returns null.
 */
package merlin.data.egress.scripting;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import merlin.data.stat.CurveUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

public interface IWaitUntilSrc {

    static SimpleWaitUntilSrc convertToSimple(final IWaitUntilSrc src) {
        if (src instanceof CycledWaitUntilSrc)
            return new SimpleWaitUntilSrc(((CycledWaitUntilSrc)src).d_initialTime);
        else if (src instanceof ListedWaitUntilSrc) {
            // Only the first listed time is kept, and an empty list becomes a constant zero
            // seconds; a cycle loses its interval.
            final ICurve goToTime = ((ListedWaitUntilSrc)src).d_goTimes.stream().findFirst().orElse(new ConstantCurve(new UnitDouble(0, SI.SECOND)));
            return new SimpleWaitUntilSrc(goToTime);
        }
        else if (src instanceof SimpleWaitUntilSrc)
            return (SimpleWaitUntilSrc)src;
        else
            assert false;
        return null;
    }

    static ListedWaitUntilSrc convertToList(final IWaitUntilSrc src) {
        if (src instanceof CycledWaitUntilSrc)
            return new ListedWaitUntilSrc(Arrays.asList(CurveUtil.toConstantCurve((IDistributedVal<UnitDouble>)((CycledWaitUntilSrc)src).d_initialTime, 1)));
        else if (src instanceof ListedWaitUntilSrc)
            return (ListedWaitUntilSrc)src;
        else if (src instanceof SimpleWaitUntilSrc)
            return new ListedWaitUntilSrc(Arrays.asList(CurveUtil.toConstantCurve((IDistributedVal<UnitDouble>)((SimpleWaitUntilSrc)src).d_waitTime, 1)));
        else
            assert false;
        return null;
    }

    static CycledWaitUntilSrc convertToIntervals(final IWaitUntilSrc src) {
        if (src instanceof ListedWaitUntilSrc) {
            // Only the first listed time is used
            final ICurve goToTime = ((ListedWaitUntilSrc)src).d_goTimes.stream().findFirst().orElse(new ConstantCurve(new UnitDouble(0, SI.SECOND)));
            // A new cycle always gets a constant 5 second interval, and an empty list starts it at
            // 0 seconds.
            return new CycledWaitUntilSrc(goToTime, new ConstantCurve( new UnitDouble(5, SI.SECOND) )  );
        } else if (src instanceof CycledWaitUntilSrc)
            return (CycledWaitUntilSrc)src;
        else if (src instanceof SimpleWaitUntilSrc)
            return new CycledWaitUntilSrc( ((SimpleWaitUntilSrc)src).d_waitTime, new ConstantCurve( new UnitDouble(5, SI.SECOND) )  );
        else
            assert false;
        return null;
    }

    /**
     * Both curves are final, so a cycle's start and interval cannot change after construction.
     */
    class CycledWaitUntilSrc implements IWaitUntilSrc, Serializable {
        static final long serialVersionUID = 1L;
        public final /*@nonNull*/ ICurve d_initialTime;
        public final /*@nonNull*/ ICurve d_intervalTime;

        public CycledWaitUntilSrc(final /*@nonNull*/ ICurve initialTime, final /*@nonNull*/ ICurve intervalTime) {
            d_initialTime = initialTime;
            d_intervalTime = intervalTime;
        }
    }

    class ListedWaitUntilSrc implements IWaitUntilSrc, Serializable {
        static final long serialVersionUID = 1L;
        public final /*@nonNull*/ List<ICurve> d_goTimes;

        public ListedWaitUntilSrc(final /*@nonNull*/ List<ICurve> goTimes) {
            // The list is an unmodifiable view: it cannot be changed through this object, but
            // later changes to the caller's list still show through it.
            d_goTimes = Collections.unmodifiableList(goTimes);
        }
    }

    class SimpleWaitUntilSrc implements IWaitUntilSrc, Serializable {
        static final long serialVersionUID = 1059401209432914162L;
        public final /*@nonNull*/ ICurve d_waitTime;

        public SimpleWaitUntilSrc(final /*@nonNull*/ ICurve waitTime) {
            d_waitTime = waitTime;
        }
    }
}
