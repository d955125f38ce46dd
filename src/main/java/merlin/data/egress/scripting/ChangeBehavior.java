/*
 * Holds a weighted urn of behaviors and exposes it as the TARGET property. The display name is
 * built from the urn on each call rather than stored, and the action is never terminal. Replacing
 * the urn, through setProperty or restoreFrom, fires a TARGET change event only when the new urn
 * is a different object.
 */
package merlin.data.egress.scripting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.IUrn;

/**
 * Action switching the occupant to another behavior, drawn from a weighted choice of behaviors.
 */
public class ChangeBehavior extends AMerlinObj implements IBehaviorAction
{
	static final long serialVersionUID = 1L;

	public static final Object TARGET = "ChangeBehavior.TARGET";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NamedMerlinObj.NAME, TARGET);

	private IUrn<Behavior> d_target;

	public ChangeBehavior(IUrn<Behavior> target)
	{
		d_target = target;
	}

	/** Every behavior this action may switch to. */
	public Collection<Behavior> getAllTargetBehaviors()
	{
		Collection<Behavior> all = new ArrayList<>();
		d_target.getUnique(all);
		return all;
	}

	@Override
	public boolean isTerminal()
	{
		return false;
	}

	@Override
	public String getName()
	{
		// A linked set drops repeated names while keeping first-seen order, so two behaviors both
		// named Exit show as Exit once.
		Set<String> names = new LinkedHashSet<>();
		for (Behavior b : getAllTargetBehaviors())
			names.add(b.getName());
		return String.format(Intl.intl("Change Behavior (%s)"), String.join(", ", names));
	}

	/**
	 * Does nothing, because getName always builds the name from the targets.
	 */
	@Override
	public void setName(String name)
	{
	}

	@Override
	public void restoreFrom(Object snapshot)
	{
		if (snapshot instanceof ChangeBehavior && ((ChangeBehavior) snapshot).d_target != d_target)
		{
			d_target = ((ChangeBehavior) snapshot).d_target;
			changedEvt(TARGET);
		}
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object propID, T val)
	{
		// The comparison is by reference, so an equal but distinct urn still replaces the field
		// and fires an event.
		if (propID == TARGET && val != d_target)
		{
			d_target = (IUrn<Behavior>) val;
			changedEvt(TARGET);
		}
	}

	@Override
	public Object getProperty(Object propID)
	{
		if (propID == TARGET)
			return d_target;
		// NAME returns the computed name; any other ID gets NOT_SUPPORTED.
		return propID == NamedMerlinObj.NAME ? getName() : NOT_SUPPORTED;
	}
}
