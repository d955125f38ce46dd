package merlin.data;

import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;

/**
 * An occupant source of the model: from the start of the simulation it adds count occupants of a profile
 * and behaviour to its room, rate (occupants per second) at a time.
 */
public class OccSourceObj extends NamedMerlinObj implements ICompElement, IRestorable
{
	static final long serialVersionUID = 1L;

	private final EgressRoom d_room;
	private final OccProfile d_profile;
	private final Behavior d_behavior;
	private final double d_rate;
	private final int d_count;

	public OccSourceObj(String name, EgressRoom room, OccProfile profile, Behavior behavior, double rate, int count)
	{
		super(name);
		d_room = room;
		d_profile = profile;
		d_behavior = behavior;
		d_rate = rate;
		d_count = count;
	}

	public EgressRoom getRoom()
	{
		return d_room;
	}

	public OccProfile getProfile()
	{
		return d_profile;
	}

	public Behavior getBehavior()
	{
		return d_behavior;
	}

	public double getRate()
	{
		return d_rate;
	}

	public int getCount()
	{
		return d_count;
	}
}
