package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinProps;

/**
 * Settings of a behavior action being edited, from which the action is built.
 */
public abstract class ABehaviorActionBuilder extends MerlinProps
{
	protected final MerlinData d_data;

	public ABehaviorActionBuilder(MerlinData md)
	{
		d_data = md;
	}

	/** Whether the settings make a usable action. */
	public abstract boolean isValid();

	protected abstract IBehaviorAction create();

	/** Puts the settings back to their defaults. */
	public abstract void reset();

	/** A new action from the settings, or null while they are not valid. */
	public IBehaviorAction build()
	{
		return isValid() ? create() : null;
	}
}
