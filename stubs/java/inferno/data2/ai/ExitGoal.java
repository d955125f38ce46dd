// Replacement for the simulator's data model type ExitGoal: written from its callers.
package inferno.data2.ai;

import java.util.Collection;

import inferno.data2.ANode;

/**
 * Go to one of the exit nodes (null: any exit).
 */
public class ExitGoal implements IGoal
{
	public final Collection<ANode> nodes;

	public ExitGoal(Collection<ANode> nodes)
	{
		this.nodes = nodes;
	}
}
