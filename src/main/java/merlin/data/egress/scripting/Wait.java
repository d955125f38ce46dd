/*
 * An action that pauses for a time given as a distribution of durations. The time is held as
 * Object so that readObject can replace a plain UnitDouble with a ConstantCurve, and getWaitTime
 * then casts it. The name is built from the time and cannot be set.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import lombok.SneakyThrows;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

public class Wait extends AMerlinObj implements IBehaviorAction {

    static final long serialVersionUID = -7002352485265400649L;

    public static final Object /*@nonNull*/ TIME = "Wait.TIME";
    public static final Set<Object> /*@nonNull*/ PROP_TYPES = Sets.fromArrayLHS( NamedMerlinObj.NAME, TIME);
    private Object d_time;

    public Wait(final IDistributedVal<UnitDouble> time) {
        d_time = time;
    }

    /**
     * Equality is by identity, so two Waits with equal times are never equal.
     */
    @Override
    public boolean equals(final Object other) { return other == this; }

    private void readObject( final ObjectInputStream ois ) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // older files stored the time as a plain UnitDouble
        if (d_time instanceof UnitDouble)
            d_time = new ConstantCurve((UnitDouble) d_time);
    }


    @Override
    @SneakyThrows
    public Object getRestoreObj() {
        // SneakyThrows lets clone's checked exception escape without a throws clause; the copy is
        // the restore point.
        return clone();
    }

    @Override
    public void restoreFrom(final Object restore_pt) {
        if ( !(restore_pt instanceof Wait) )
            return;

        final Wait ot = (Wait)restore_pt;

        pauseUpdates();
        setWaitTime( ot.getWaitTime());
        resumeUpdates();
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    @Override
    public String getName() {
        // For example, a time whose toString is "5 s" yields "Wait (5 s)" through the localized
        // format.
        return String.format( Intl.intl( "Wait (%s)"), getWaitTime().toString() );
    }
    @Override
    public void setName(final String newName) {}

    public IDistributedVal<UnitDouble> getWaitTime() {
        return (IDistributedVal<UnitDouble>)d_time;
    }
    public void setWaitTime(final IDistributedVal<UnitDouble> newTime) {
        // Setting a time equal to the current one fires no change event.
        if (!d_time.equals(newTime)) {
            d_time = newTime;
            changedEvt(TIME);
        }
    }

    @Override
    public Set<Object> getPropTypes(final int propFlags) {
        return PROP_TYPES;
    }

    @Override
    public Object getProperty(final Object propID) {
        if (propID == TIME)
            return getWaitTime();
        else if (propID == NamedMerlinObj.NAME)
            return getName();
        else return ICompElement.NOT_SUPPORTED;
    }

    @Override
    public <T> void setProperty(final Object propID, final T val) {
        // Ids other than TIME and NAME are ignored without error.
        if (propID == TIME)
            setWaitTime((IDistributedVal<UnitDouble>)val);
        else if (propID == NamedMerlinObj.NAME)
            setName((String)val);
    }

}
