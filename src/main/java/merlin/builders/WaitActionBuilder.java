/*
 * Holds the wait time for a Wait behavior action, starting as a constant 10 seconds, and creates
 * the action from it; isValid always returns true and reset changes nothing.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

public class WaitActionBuilder extends ABehaviorActionBuilder
{
	public static final Object WAIT_TIME_CHANGED = "WaitActionBuilder.WAIT_TIME_CHANGED";

	private IDistributedVal<UnitDouble> d_waitTime;

	public WaitActionBuilder(MerlinData md)
	{
		super(md);

		d_waitTime = new ConstantCurve<>(new UnitDouble(10, SI.SECOND));
	}

	public void setWaitTime(IDistributedVal<UnitDouble> wt)
	{
		if (!lock())
			return;

		// Replacing the distribution does not change Wait actions already created, which keep the
		// object they were given.
		d_waitTime = wt;

		firePropChanged(WAIT_TIME_CHANGED);
		release();
	}
	
	public IDistributedVal<UnitDouble> getWaitTime()
	{
		return d_waitTime;
	}

	@Override
	public boolean isValid()
	{
		// no requirements for wait action
		return true;
	}

	@Override
	protected IBehaviorAction create()
	{
		return new Wait(d_waitTime);
	}

	@Override
	public void reset()
	{
		// no need to reset
	}
}
