// Replacement for the simulator's data model type Elevator: written from its callers.
package inferno.data2;

import java.util.ArrayList;
import java.util.List;

/**
 * An elevator: the node it starts at and discharges to, its timings and the levels it serves.
 */
public class Elevator
{
	public String name;
	public double callDistance, openTime, closeDelay, sizeFactor = 1, maxDensity;
	public boolean doubleDeck;
	public ANode initNode, dischargeNode, upperDischargeNode;
	public final List<ElevatorLevel> levels = new ArrayList<>();
	public final List<Integer> topPriorityFloors = new ArrayList<>();

	public String getName()
	{
		return name;
	}

	public double getCallDistance()
	{
		return callDistance;
	}

	public boolean isDoubleDeck()
	{
		return doubleDeck;
	}

	public ANode getInitNode()
	{
		return initNode;
	}

	public ANode getDischargeNode()
	{
		return dischargeNode;
	}

	public ANode getUpperDischargeNode()
	{
		return upperDischargeNode;
	}

	public double getOpenTime()
	{
		return openTime;
	}

	public double getCloseDelay()
	{
		return closeDelay;
	}

	public double getSizeFactor()
	{
		return sizeFactor;
	}

	public double getMaxDensity()
	{
		return maxDensity;
	}

	public List<ElevatorLevel> getLevels()
	{
		return levels;
	}

	public List<Integer> getTopPriorityFloors()
	{
		return topPriorityFloors;
	}
}
