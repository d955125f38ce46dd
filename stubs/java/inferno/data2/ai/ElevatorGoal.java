// Replacement for the simulator's data model type ElevatorGoal: written from its callers.
package inferno.data2.ai;

import java.util.List;

import inferno.data2.Elevator;

/**
 * Go by one of the elevators (empty: any).
 */
public class ElevatorGoal implements IGoal
{
	private final List<Elevator> d_elevators;

	public ElevatorGoal(List<Elevator> elevators)
	{
		d_elevators = elevators;
	}

	public boolean useAnyElevator()
	{
		return d_elevators.isEmpty();
	}

	public List<Elevator> getElevators()
	{
		return d_elevators;
	}
}
