// Replacement for the simulator's data model type ChangeTagGoal: written from its callers.
package inferno.data2.ai;

import java.util.Collection;

import inferno.data2.Tag;

/**
 * Give or take away tags.
 */
public class ChangeTagGoal implements IGoal
{
	public enum Operator
	{
		TAG, UNTAG
	}

	public final Operator operator;
	public final Collection<Tag> tags;

	public ChangeTagGoal(Operator operator, Collection<Tag> tags)
	{
		this.operator = operator;
		this.tags = tags;
	}
}
