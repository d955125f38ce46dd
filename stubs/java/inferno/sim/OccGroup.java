// Replacement for the simulator's data model type OccGroup: written from its callers.
package inferno.sim;

import java.awt.Color;
import java.util.List;

import inferno.data2.Occupant;

/**
 * A movement group of given occupants.
 */
public class OccGroup implements IOccGroup
{
	public int id;
	public double maxDistance = 2, slowdownTime = 1;
	public boolean requiresLeader;
	public Color color, templateColor;
	public List<Occupant> initOccs;
	public Occupant initLeader;

	@Override
	public double getMaxDistance()
	{
		return maxDistance;
	}

	@Override
	public double getSlowdownTime()
	{
		return slowdownTime;
	}

	@Override
	public boolean requiresLeader()
	{
		return requiresLeader;
	}

	@Override
	public Color getColor()
	{
		return color;
	}

	@Override
	public int getID()
	{
		return id;
	}

	public Iterable<Occupant> getInitOccs()
	{
		return initOccs;
	}

	public Occupant getInitLeader()
	{
		return initLeader;
	}
}
