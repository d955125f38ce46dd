/*
 * Holds the settings for placing one occupant by hand: location, profile, behavior and a random
 * seed, plus a name. Each setter fires a property event. setLocation snaps the requested point to
 * a valid spot through findValidOccLocation and records the room it lies in; a failed search keeps
 * the raw point and clears the room, which blocks creation. createAndAddAgent builds an agent from
 * the current settings, draws a fresh seed and inserts the agent as one undoable step under a
 * write lock. Model events are observed so that removing the chosen profile or behavior swaps in a
 * remaining one.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collections;
import java.util.Random;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.stat.ICurve;

/**
 * Class that handles UI for agent drop functionality.  Populate it with agent configuration and
 * then click a button to create an agent based on the selected data.  Then reset the seed and
 * drop another agent. 
 */
public class AgentDropper extends MerlinProps implements IEventObserver
{
	/**
	 * Event keys passed to firePropChanged when the matching setting changes.
	 */
	public static final Object NAME_CHANGED = "AgentDropper.NAME_CHANGED";
	public static final Object LOC_CHANGED = "AgentDropper.LOC_CHANGED";
	public static final Object CREATE_AGENT = "AgentDropper.CREATE_AGENT";
	public static final Object PROFILE_CHANGED = "AgentDropper.PROFILE_CHANGED";
	public static final Object BEHAVIOR_CHANGED = "AgentDropper.BEHAVIOR_CHANGED";

	private final MerlinData d_data;

	private String d_name;
	private UnitPoint3D d_location = new UnitPoint3D(0,0,0,SI.METER);
	private IEgressOccupiable d_room = null;

	private OccProfile d_currentProfile;
	private Behavior d_behavior;
	/**
	 * The same seed is used for every setLocation orientation sample and for the agent's creation,
	 * and it is replaced only after an agent is created.
	 */
	private long d_profileSeed = OccProfile.newSeed();

	public AgentDropper(MerlinData md)
	{
		d_data = md;

		// The first profile and behavior become the defaults, so the model must hold at least one
		// of each or next() throws NoSuchElementException.
		d_currentProfile = d_data.profiles.getMembers().iterator().next();
		d_behavior = d_data.behaviors.getMembers().iterator().next();
		d_name = null;
			// since we will add the agent with the standard name generator, the name might be used before
			// this agent is ever created.  just setting it to null instead
		
		d_data.getEvents().addObserver(this);
	}

	public void setProfile(OccProfile p)
	{
		// When lock() fails the setter returns early, so neither the value nor the event is
		// applied.
		if (!lock())
			return;

		d_currentProfile = p;

		firePropChanged(PROFILE_CHANGED);
		release();
	}

	public OccProfile getProfile()
	{
		return d_currentProfile;
	}

	public void setBehavior(Behavior b)
	{
		if (!lock())
			return;

		d_behavior = b;

		firePropChanged(BEHAVIOR_CHANGED);
		release();
	}

	public Behavior getBehavior()
	{
		return d_behavior;
	}

	@Override
	public void update(Events e)
	{
		// Only removal of the currently selected profile or behavior triggers a replacement; here
		// the first of the remaining deep members is chosen.
		if (e.getEvents(OccProfile.class).getRemovedObjs().contains(d_currentProfile))
		{
			// make sure an occupant profile is always set when the list changes
			setProfile(d_data.profiles.getDeepMembers(OccProfile.class).iterator().next());
		}

		if (e.getEvents(Behavior.class).getRemovedObjs().contains(d_behavior))
		{
			// make sure a behavior is always set when the list changes
			setBehavior(d_data.behaviors.getDeepMembers(Behavior.class).iterator().next());
		}
	}

	public long getProfileSeed()
	{
		return d_profileSeed;
	}

	/**
	 * True only when the last setLocation call found a valid room.
	 */
	public boolean canCreate()
	{
		return d_room != null;
	}

	public void setName(String name)
	{
		if (!lock())
			return;

		d_name = name;

		firePropChanged(NAME_CHANGED);
		release();
	}

	public String getName()
	{
		return d_name;
	}

	public void setLocation(UnitPoint3D loc)
	{
		if (!lock())
			return;

		Predicate<IEgressOccupiable> roomFilter = EgressAgent.getRoomFilter(d_currentProfile);
		// The initial orientation is sampled from the profile with the current seed and converted
		// into the application's angle unit for the search below.
		UnitDouble orient = (UnitDouble)d_currentProfile.getDistVal(OccProfile.PROP_INIT_ORIENT, new Random(), d_profileSeed);
		double angle = orient.getValue(MerlinApp.getApp().getUnitSystem().getAngle());

		// The shoulder width passed to the search is the largest diameter the profile allows.
		OccLocation result = d_data.findValidOccLocation(d_currentProfile.getProperty(OccProfile.PROP_SHAPE), loc.getPoint3dValue(Geometry.LENGTH_UNIT), getShoulderWidth(), angle, 8, roomFilter);
		// Any of the four failures leaves the requested point unchanged and clears the room, so
		// canCreate and createAgent both refuse.
		if (result.room == null || result.isOverlappingAgents() || result.overlapsWalls || result.failsFilter)
		{	d_location = loc;
			d_room = null;
		}
		else
		{	d_location = UnitPoint3D.convert(result.point, Geometry.LENGTH_UNIT, loc.getUnit());
			d_room = result.room;
		}

		firePropChanged(LOC_CHANGED);
		release();
	}

	public UnitPoint3D getLocation()
	{
		return d_location;
	}

	public IEgressOccupiable getRoom()
	{
		return d_room;
	}

	public OccLocation getOccLocation()
	{
		// Rebuilds a location from the stored room and point with an empty list of overlapping
		// agents and both flags false.
		return new OccLocation(d_room, Collections.emptyList(), false, false, d_location.getPoint3dValue(Geometry.LENGTH_UNIT));
	}

	public UnitDouble getShoulderWidth()
	{
		ICurve<UnitDouble> diam = d_currentProfile.getProperty(OccProfile.PROP_DIAMETER);
		return diam.getMax();
	}

	public UnitDouble getGeomShoulderWidth()
	{
		return getProfile().getProperty(OccProfile.PROP_GEOM_DIAMETER);
	}

	public EgressAgent createAgent()
	{
		if (d_room == null)
			return null;

		// The agent gets a new OccProfile constructed from the current one rather than the shared
		// instance. Its name comes from the model's generator, not from d_name.
		EgressAgent agent = new EgressAgent(new OccProfile(d_currentProfile), d_behavior, d_profileSeed);
		agent.setName(d_data.occNameGen.nextName(false));
		agent.setLocation(getOccLocation());
		return agent;
	}

	public void createAndAddAgent(Component parent)
	{
		EgressAgent agent = createAgent();
		if (agent == null)
			return;

		// A fresh seed is drawn before the insert runs. The agent already built keeps the old
		// seed, and the next agent starts from the new one.
		d_profileSeed = OccProfile.newSeed();

		UIHook.run(parent, "AgentDropper.createAndAddAgent", new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData md)
			{
				md.beginWrite();
				try
				{
					Undo.begin(Intl.intl("New Occupant"));
					// The undo entry is recorded before the add, so undoing deletes the agent from
					// the model's agent list.
					Undo.insertUndoEntry_delete(d_data, d_data.agents, agent);
					d_data.agents.add(agent);
					d_data.selection.set(agent);
					Undo.end(md);
				}
				finally
				{
					md.endWrite();
				}
			}
		}, 4);
		pause();
		firePropChanged(CREATE_AGENT);
		resume();
	}
}
