// Replacement for the simulator's data model type JoinOccGroupGoal: written from its callers.
package inferno.data2.ai;

import inferno.sim.IOccGroup;

/**
 * Join a movement group or a group of a group type.
 */
public class JoinOccGroupGoal implements IGoal
{
	public final IOccGroup group;

	public JoinOccGroupGoal(IOccGroup group)
	{
		this.group = group;
	}
}
