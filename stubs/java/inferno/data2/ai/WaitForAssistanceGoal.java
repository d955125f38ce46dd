// Replacement for the simulator's data model type WaitForAssistanceGoal: written from its callers.
package inferno.data2.ai;

/**
 * Wait for one of the teams to come and assist.
 */
public class WaitForAssistanceGoal implements IGoal
{
	public final Iterable<AssistedEvacTeam> teams;

	public WaitForAssistanceGoal(Iterable<AssistedEvacTeam> teams)
	{
		this.teams = teams;
	}
}
