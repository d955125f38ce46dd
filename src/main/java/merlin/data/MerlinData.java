package merlin.data;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.material.Material;
import merlin.data.scripting.ScriptGroup;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.GeomLocator;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.TypeFilter;

/**
 * The model: its object trees, name generators, selection, change events and read/write lock.
 * The public non-static, non-transient fields are what a model file holds (see merlin.io.MerlinIO).
 */
public class MerlinData
{
	// property and event IDs, compared by identity
	public static final Object VISIBILITY = "MerlinData.VISIBILITY";
	public static final Object ENABLED = "MerlinData.ENABLED";
	public static final Object COLOR = "MerlinData.COLOR";
	public static final Object MODIFIED_CHANGED = "MerlinData.MODIFIED_CHANGED";
	public static final Object MODEL_RESET = "MerlinData.MODEL_RESET";
	public static final Object PREFS_CHANGED = "MerlinData.PREFS_CHANGED";

	// saved state
	public Floors floors;
	public Group<ICompElement> sceneGeom;
	public Group<ICompElement> agents;
	public Group<Elevator> elevators;
	public Materials materials;
	public OccProfileComp profiles;
	public VehicleShapeComp vehicleShapes;
	public AssistedEvacTeamComp assistedEvacTeams;
	public OccGroupTypeObj.OccGroupTypeComp occGroupTypes;
	public BehaviorRoot behaviors;
	public ScriptGroup customScripts;
	public Group<ICompElement> json;
	public Group<ICompElement> regions;
	public Group<ICompElement> occSources;
	public SimParams simParams;
	public RestorableProperties actionProps;
	public NameGen roomNameGen, stairNameGen, rampNameGen, doorNameGen, occNameGen, profNameGen, vehicleShapeNameGen,
					assistedEvacTeamNameGen, occGroupTypeNameGen, customScriptNameGen;

	// session state
	public transient boolean modified;
	public transient String filename;
	public final transient Hierarchy hierarchy = new Hierarchy();
	public final transient MerlinSelectionModel selection;
	public transient AgentOverlapDetector agentOverlapDetector;
	public transient GeomLocation geomLocation;
	private final transient EventChannel d_events = new EventChannel();
	private final transient ReentrantReadWriteLock d_lock = new ReentrantReadWriteLock();
	private transient UnitSystem d_units = SIUS.getInstance();

	/** main: true for the application's own model (a new empty model either way). */
	public MerlinData(boolean main)
	{
		selection = new MerlinSelectionModel(this);
		reset();
	}

	/** Makes this an empty new model. */
	public void reset()
	{
		floors = new Floors();
		floors.add(new Floor("Floor 0.0 m"));
		sceneGeom = new Group<>("Imported Geometry", ICompElement.class);
		agents = new Group<>("Occupants", EgressAgent.class, Group.class);
		elevators = new Group<>("Elevators", Elevator.class);
		materials = new Materials();
		profiles = new OccProfileComp("Profiles");
		OccProfile def = new OccProfile();
		def.setName("Default");
		profiles.add(def);
		vehicleShapes = new VehicleShapeComp("Vehicle Shapes");
		assistedEvacTeams = new AssistedEvacTeamComp("Assisted Evacuation Teams");
		occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp("Movement Group Templates");
		behaviors = new BehaviorRoot();
		customScripts = new ScriptGroup("Custom Scripts");
		json = new Group<>("JSON Objects", JsonObj.class, Group.class);
		regions = new Group<>("Measurement Regions", MeasurementRegionObj.class, Group.class);
		occSources = new Group<>("Occupant Sources", OccSourceObj.class, Group.class);
		simParams = new SimParams();
		actionProps = new RestorableProperties();
		roomNameGen = new NameGen("Room");
		stairNameGen = new NameGen("Stair");
		rampNameGen = new NameGen("Ramp");
		doorNameGen = new NameGen("Door");
		occNameGen = new NameGen("Occupant");
		profNameGen = new NameGen("Profile");
		vehicleShapeNameGen = new NameGen("Vehicle Shape");
		assistedEvacTeamNameGen = new NameGen("Team");
		occGroupTypeNameGen = new NameGen("Movement Group");
		customScriptNameGen = new NameGen("Script");
		filename = null;
		modified = false;
		attach();
	}

	/** Makes the saved trees belong to this model (after reset or reading a file). */
	public void attach()
	{
		hierarchy.d_parents.clear();
		agentOverlapDetector = new AgentOverlapDetector(this);
		geomLocation = new GeomLocation();
		for (Composite<?> c : new Composite<?>[] { floors, sceneGeom, agents, elevators, materials, profiles, vehicleShapes,
						assistedEvacTeams, occGroupTypes, behaviors, customScripts, json, regions, occSources })
			c.setDomain(this);
		actionProps.setDomain(this);
		selection.clear();
		for (EgressAgent a : agents.flatten(EgressAgent.class))
			agentOverlapDetector.add(a);
	}

	/** An object joined this model: the indexes learn of it. */
	void joined(Object o)
	{
		if (o instanceof EgressAgent && agentOverlapDetector != null)
			agentOverlapDetector.add((EgressAgent) o);
		if (geomLocation != null)
			geomLocation.d_dirty = true;
	}

	/** An object left this model. */
	void left(Object o)
	{
		if (o instanceof EgressAgent && agentOverlapDetector != null)
			agentOverlapDetector.remove((EgressAgent) o);
		if (geomLocation != null)
			geomLocation.d_dirty = true;
		selection.remove(o);
	}

	/** Reports a change of a model object: the indexes are updated and the event is posted. */
	public void changed(Object src, Object... ids)
	{
		if (src instanceof EgressAgent && agentOverlapDetector != null)
			agentOverlapDetector.update((EgressAgent) src);
		if (geomLocation != null)
			geomLocation.d_dirty = true;
		d_events.changed(src, ids);
	}

	///////////////
	// EVENTS, LOCKS, UI
	///////////////
	public EventChannel getEvents()
	{
		return d_events;
	}

	public void beginRead()
	{
		d_lock.readLock().lock();
	}

	/** Takes the read lock when no other thread writes; false (and no lock) otherwise. */
	public boolean tryBeginRead()
	{
		return d_lock.readLock().tryLock();
	}

	public void endRead()
	{
		d_lock.readLock().unlock();
	}

	public void beginWrite()
	{
		d_lock.writeLock().lock();
	}

	public void endWrite()
	{
		d_lock.writeLock().unlock();
	}

	/** Runs r on the Swing thread and waits; runtime exceptions and errors of r are rethrown here. */
	public void ui(Runnable r)
	{
		ui(() -> {
			r.run();
			return null;
		});
	}

	/** Runs c on the Swing thread, waits and returns its result; its exceptions are rethrown here. */
	public <T> T ui(Callable<T> c)
	{
		Object[] res = new Object[1];
		Runnable r = () -> {
			try
			{
				res[0] = c.call();
			}
			catch (Exception e)
			{
				throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			try
			{
				SwingUtilities.invokeAndWait(r);
			}
			catch (InvocationTargetException e)
			{
				Throwable t = e.getCause();
				if (t instanceof RuntimeException)
					throw (RuntimeException) t;
				if (t instanceof Error)
					throw (Error) t;
				throw new RuntimeException(t);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			}
		@SuppressWarnings("unchecked")
		T ans = (T) res[0];
		return ans;
	}

	///////////////
	// MISC
	///////////////
	public void setInitialUnitSystem(UnitSystem us)
	{
		d_units = us;
	}

	public UnitSystem getUnitSystem()
	{
		return d_units;
	}

	/**
	 * Where an occupant of the given shape and shoulder width (angle in radians) would stand at p: the room whose walkable
	 * surface holds p, the agents it would overlap, whether its circle (tested at tries points around it) reaches off the
	 * walkable surfaces (a wall), and whether the room fails the filter. The room is null when p is in no room.
	 */
	public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d p, UnitDouble shoulderWidth, double angle, int tries,
					Predicate<IEgressOccupiable> filter)
	{
		Collection<EgressRoom> rooms = floors.flatten(EgressRoom.class);
		EgressRoom room = rooms.stream().filter(r -> r.isWalkable(p)).findFirst().orElse(null);
		if (room == null)
			return new OccLocation(null, Collections.emptyList(), false, false, p);
		double radius = shoulderWidth.getValue(Geometry.LENGTH_UNIT) * 0.5;
		boolean walls = false;
		for (int i = 0; i < tries && !walls; i++)
		{
			double a = 2 * Math.PI * i / tries;
			Point3d q = new Point3d(p.x + radius * Math.cos(a), p.y + radius * Math.sin(a), p.z);
			walls = rooms.stream().noneMatch(r -> r.isWalkable(q));
		}
		agentOverlapDetector.updateDirty();
		Collection<EgressAgent> overlapping = agentOverlapDetector.detectOverlap(shape, p, radius, angle, true);
		return new OccLocation(room, overlapping, walls, !filter.test(room), p);
	}

	/** The model's file name with its extension replaced by ext (".txt"), or "untitled"+ext. */
	public String getNewFilename(String ext)
	{
		String base = filename == null ? "untitled" : filename;
		int dot = base.lastIndexOf('.');
		if (dot > Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\')))
			base = base.substring(0, dot);
		return base + ext;
	}

	///////////////
	// NESTED TYPES
	///////////////
	/** Parent of each element of the model's trees, by identity. */
	public static class Hierarchy
	{
		private final Map<Object, Object> d_parents = new IdentityHashMap<>();

		public Object getParent(Object child)
		{
			return d_parents.get(child);
		}

		public void setParent(Object child, Object parent)
		{
			if (parent == null)
				d_parents.remove(child);
			else
				d_parents.put(child, parent);
		}
	}

	/** Plain group of elements of the given types; its sub-groups accept the same. */
	public static class Group<T extends ICompElement> extends GeomComposite<T>
	{
		static final long serialVersionUID = 1L;

		private final TypeFilter d_filter;

		public Group(String name, Class<?>... types)
		{
			this(name, new TypeFilter(types));
		}

		private Group(String name, TypeFilter filter)
		{
			super(name);
			d_filter = filter;
		}

		@Override
		public Predicate<ICompElement> getFilter()
		{
			return d_filter;
		}

		@Override
		public Composite<?> newGroup(String name)
		{
			return new Group<>(name, d_filter);
		}
	}

	/** The floors, one of them active (the one new objects go to). */
	public static class Floors extends Group<Floor>
	{
		static final long serialVersionUID = 1L;

		private Floor d_active;

		public Floors()
		{
			super("Floors", Floor.class);
		}

		/** New Group on the floors adds a floor. */
		@Override
		public Composite<?> newGroup(String name)
		{
			return new Floor(name);
		}

		@Override
		public String getNewGroupName()
		{
			return Intl.intl("Floor");
		}

		/** The active floor: the one set, if still in the model, else the first. */
		public Floor getActive()
		{
			if (d_active != null && flatten(Floor.class).contains(d_active))
				return d_active;
			return flatten(Floor.class).stream().findFirst().orElse(null);
		}

		public void setActive(Floor f)
		{
			d_active = f;
			changedEvt();
		}

		/** The snapshot's active floor comes back too (undo of a floor change). */
		@Override
		public void restoreFrom(Object snapshot)
		{
			super.restoreFrom(snapshot);
			if (snapshot instanceof Floors)
				setActive(((Floors) snapshot).d_active);
		}
	}

	/** The model's materials. */
	public static class Materials extends Group<Material>
	{
		static final long serialVersionUID = 1L;

		public Materials()
		{
			super("Materials", Material.class);
		}

		/** Appends the materials the imported scene faces use that are not listed yet. */
		public void scan()
		{
			MerlinData md = (MerlinData) getDomain();
			if (md == null)
				return;
			Set<Object> listed = new IdentityHashSet<>(flatten(Material.class));
			for (ImportedGeom g : md.sceneGeom.flatten(ImportedGeom.class))
			{
				IDisplayProps props = g.getDisplayGeom(null).props;
				int n = props == null ? 0 : g.getGeom().getNumPrims(IGeom.FACES);
				for (int i = 0; i < n; i++)
				{
					IPrimProps pp = props.get(i);
					if (pp instanceof IPrimProps.Face && ((IPrimProps.Face) pp).material instanceof Material && listed.add(((IPrimProps.Face) pp).material))
						add((Material) ((IPrimProps.Face) pp).material);
				}
			}
		}
	}

	/** Names "<prefix><n>", n counting up from 1. */
	public static class NameGen implements INameGenerator, Serializable
	{
		static final long serialVersionUID = 1L;

		private final String d_prefix;
		private int d_next = 1;

		public NameGen(String prefix)
		{
			d_prefix = prefix;
		}

		@Override
		public String getCurrentName()
		{
			return d_prefix + d_next;
		}

		@Override
		public void nextName()
		{
			d_next++;
		}
	}

	/** Spatial index of the scene geometry (the objects under sceneGeom), rebuilt by updateDirty after changes. */
	public class GeomLocation
	{
		private GeomLocator d_locator = new GeomLocator(MerlinData.this);
		volatile boolean d_dirty = true;

		public GeomLocator getLocator()
		{
			return d_locator;
		}

		public synchronized void updateDirty()
		{
			if (!d_dirty)
				return;
			d_dirty = false;
			GeomLocator loc = new GeomLocator(MerlinData.this);
			for (IDisplayableGeomSrc g : sceneGeom.flatten(IDisplayableGeomSrc.class))
				loc.update(g);
			d_locator = loc;
		}
	}
}
