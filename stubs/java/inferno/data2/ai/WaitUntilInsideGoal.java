// Replacement for the simulator's data model type WaitUntilInsideGoal: written from its callers.
package inferno.data2.ai;

import java.util.Collection;

import inferno.data2.ANode;

/**
 * Wait until inside one of the nodes (null: any).
 */
public class WaitUntilInsideGoal implements IGoal
{
	private final Collection<ANode> d_goals;

	public WaitUntilInsideGoal(Collection<ANode> goals)
	{
		d_goals = goals;
	}

	public Collection<ANode> getGoals()
	{
		return d_goals;
	}
}
