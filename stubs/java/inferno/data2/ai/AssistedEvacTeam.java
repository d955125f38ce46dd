// Replacement for the simulator's data model type AssistedEvacTeam: written from its callers.
package inferno.data2.ai;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A team of assistants: its name and its clients (occupant id to position in the order they are helped).
 */
public class AssistedEvacTeam
{
	public final String teamName;
	public final Map<Integer, Integer> clientOrder = new LinkedHashMap<>();

	public AssistedEvacTeam(String teamName)
	{
		this.teamName = teamName;
	}
}
