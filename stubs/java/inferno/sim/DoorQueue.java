// Replacement for the simulator's data model type DoorQueue: written from its callers.
package inferno.sim;

import inferno.data2.ANode;

import thunderheadeng.util.stat.IDistributedVal;

/**
 * The queue of a door: its effective width, the rooms on its two sides (null: outside), its flow rate
 * and the time occupants wait at it.
 */
public class DoorQueue
{
	public double effWidth;
	public ANode r1, r2;
	public IDoorFlowrate flowrate;
	public IDistributedVal<?> waitTime;

	public double getEffWidth()
	{
		return effWidth;
	}

	public ANode getR1()
	{
		return r1;
	}

	public ANode getR2()
	{
		return r2;
	}

	public IDoorFlowrate getFlowrate()
	{
		return flowrate;
	}

	public IDistributedVal<?> getWaitTime()
	{
		return waitTime;
	}
}
