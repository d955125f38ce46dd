// Replacement for the simulator's data model type AssistOccupantsGoal: written from its callers.
package inferno.data2.ai;

/**
 * Assist the team's clients.
 */
public class AssistOccupantsGoal implements IGoal
{
	public final AssistedEvacTeam team;

	public AssistOccupantsGoal(AssistedEvacTeam team)
	{
		this.team = team;
	}
}
