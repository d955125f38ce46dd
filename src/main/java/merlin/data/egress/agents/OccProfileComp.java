/*
 * Defines a library group whose members are occupant profiles: it gives its base class one static
 * type filter over the profile and profile-group classes, and makes each new sub-group another
 * group of this kind under a translated default name.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * Group of occupant profiles (the model's profile library and its sub-groups).
 */
public class OccProfileComp extends Composite<OccProfile>
{
	static final long serialVersionUID = 1L;

	/**
	 * Static, so every profile group shares this one filter object.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(OccProfile.class, OccProfileComp.class);

	public OccProfileComp(String name)
	{
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new OccProfileComp(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Profile Group");
	}
}
