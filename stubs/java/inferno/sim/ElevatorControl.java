// Replacement for the simulator's data model type ElevatorControl: written from its callers.
package inferno.sim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import inferno.data2.Elevator;

/**
 * The elevators and the groups of them that are called together.
 */
public class ElevatorControl
{
	public final List<Elevator> elevators = new ArrayList<>();
	public final Collection<Set<Elevator>> linkedElevators = new ArrayList<>();

	public List<Elevator> getElevators()
	{
		return elevators;
	}

	public Collection<Set<Elevator>> getLinkedElevators()
	{
		return linkedElevators;
	}
}
