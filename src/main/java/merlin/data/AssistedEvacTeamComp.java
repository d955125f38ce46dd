/*
 * Groups assisted-evacuation teams: its filter is built from the team class and this group class,
 * so teams and nested team groups are admitted, and newGroup makes a sub-group of the same kind.
 */
package merlin.data;

import java.util.function.Predicate;

import thunderheadeng.util.TypeFilter;

/**
 * Group of assisted-evacuation teams.
 */
public class AssistedEvacTeamComp extends Composite<AssistedEvacTeam>
{
	static final long serialVersionUID = 1L;

	private static final Predicate<ICompElement> FILTER = new TypeFilter(AssistedEvacTeam.class, AssistedEvacTeamComp.class);

	public AssistedEvacTeamComp(String name)
	{
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return FILTER;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new AssistedEvacTeamComp(name);
	}
}
