/*
 * Holds an occupant profile as a map from descriptor key to value, where the descriptors are the
 * PROP_* constants that reg collects in declaration order as the static fields initialize. A read
 * checks the map first, then the parent profile through its own full lookup, then the descriptor's
 * default. The four cylinder properties are read through PROP_SHAPE. getDistVal turns distributed
 * values into concrete ones, reseeding the caller's Random from the occupant's seed and the
 * property's position in the registry. Writes that change the stored map fire changedEvt with the
 * descriptor as key; restoreFrom fires one keyless event.
 */
package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;
import merlin.data.property.Function1dProp;
import merlin.data.property.INamedProp;
import merlin.data.value.IFunction1d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Occupant profile: a set of properties keyed by the static PROP_* descriptors, each with a default.
 * Only values that differ from what the profile would otherwise report are stored. A profile made from
 * a parent (an agent's own profile) reports the parent's values for everything it does not override.
 */
public class OccProfile extends AMerlinObj implements ICompElement, IRestorable
{
	static final long serialVersionUID = 1L;

	//<editor-fold defaultstate="collapsed" desc="Nested types">

	/** A property with a display name. */
	private static class NamedProp<T> extends Prop<T> implements INamedProp<T>
	{
		static final long serialVersionUID = 1L;
		private final String d_desc;

		/**
		 * The key and default go to Prop; the description is kept for getDesc.
		 */
		NamedProp(String key, T defVal, String desc)
		{
			super(key, defVal);
			d_desc = desc;
		}

		@Override
		public String getDesc()
		{
			return d_desc;
		}
	}

	/** Speed-density function of a sloped component: its own function, or that of level terrain. */
	public interface IProfileFunction extends Serializable
	{
	}

	/**
	 * Speed-density function that a profile supplies itself, instead of taking the level-terrain
	 * one.
	 */
	public static final class ConstProfileFunction implements IProfileFunction
	{
		static final long serialVersionUID = 1L;
		public final IFunction1d function;

		public ConstProfileFunction(IFunction1d function)
		{
			this.function = function;
		}

		/**
		 * Two instances are equal when they hold equal functions, so storing an equal function
		 * again counts as no change in setProperty.
		 */
		@Override
		public boolean equals(Object o)
		{
			return o instanceof ConstProfileFunction && Objects.equals(function, ((ConstProfileFunction) o).function);
		}

		@Override
		public int hashCode()
		{
			return Objects.hashCode(function);
		}
	}

	/** Use the level-terrain speed-density function ({@link #PROP_FUNDAMENTAL}). */
	public static final class FromLevelFundamental implements IProfileFunction
	{
		static final long serialVersionUID = 1L;
		/**
		 * The only instance; readResolve keeps it the only one after deserialization.
		 */
		public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();

		private FromLevelFundamental()
		{
		}

		/**
		 * Swaps each deserialized copy for INSTANCE, so a loaded profile's value is still the same
		 * object as the descriptor default.
		 */
		private Object readResolve()
		{
			return INSTANCE;
		}
	}

	/** A property holding an {@link IProfileFunction}; fprop names and describes the function. */
	public static class ProfileFunctionProp extends Prop<IProfileFunction> implements INamedProp<IProfileFunction>
	{
		static final long serialVersionUID = 1L;
		/**
		 * Describes the function used when the profile supplies its own, and gives this descriptor
		 * its description.
		 */
		public final Function1dProp fprop;

		public ProfileFunctionProp(String key, IProfileFunction defVal, Function1dProp fprop)
		{
			super(key, defVal);
			this.fprop = fprop;
		}

		@Override
		public String getDesc()
		{
			return fprop.desc;
		}
	}

	/** Occupant shape: a cylinder (shoulder width, height) or the polygon of a vehicle shape. */
	public static final class OccShape implements Serializable
	{
		static final long serialVersionUID = 1L;
		public final VehicleShape.ShapeType type;
		public final VehicleShape vehicleShape;
		public final ICurve shoulderWidth;
		public final UnitDouble geomShoulderWidth;
		public final ICurve height;
		public final Double minSqueezeFactor;

		public OccShape(VehicleShape vehicleShape, ICurve shoulderWidth, UnitDouble geomShoulderWidth, ICurve height,
				Double minSqueezeFactor)
		{
			// The type is derived here and nowhere else: a non-null vehicle shape means POLYGON,
			// null means CYLINDER.
			this.type = vehicleShape != null ? VehicleShape.ShapeType.POLYGON : VehicleShape.ShapeType.CYLINDER;
			this.vehicleShape = vehicleShape;
			this.shoulderWidth = shoulderWidth;
			this.geomShoulderWidth = geomShoulderWidth;
			this.height = height;
			this.minSqueezeFactor = minSqueezeFactor;
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof OccShape))
				return false;
			OccShape s = (OccShape) o;
			// The vehicle shape is compared by identity and the curves by equals; hashCode uses
			// the identity hash of the vehicle shape to stay consistent with this.
			return type == s.type && vehicleShape == s.vehicleShape && Objects.equals(shoulderWidth, s.shoulderWidth)
					&& Objects.equals(geomShoulderWidth, s.geomShoulderWidth) && Objects.equals(height, s.height)
					&& Objects.equals(minSqueezeFactor, s.minSqueezeFactor);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(type, System.identityHashCode(vehicleShape), shoulderWidth, geomShoulderWidth, height,
					minSqueezeFactor);
		}
	}

	/**
	 * The ways a spacing value can be given; desc is the localized label.
	 */
	public enum SpacingType
	{
		COMFORT_DIST(Intl.intl("Comfort Distance")),
		DENSITY(Intl.intl("Density")),
		AREA(Intl.intl("Area per Occupant"));

		public final String desc;

		SpacingType(String desc)
		{
			this.desc = desc;
		}
	}

	/** How much room an occupant keeps around itself. */
	public static final class Spacing implements Serializable
	{
		static final long serialVersionUID = 1L;
		public final SpacingType type;
		public final ICurve val;

		public Spacing(SpacingType type, ICurve val)
		{
			this.type = type;
			this.val = val;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Spacing && type == ((Spacing) o).type && Objects.equals(val, ((Spacing) o).val);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(type, val);
		}
	}

	/**
	 * Which doors, rooms, stairs, ramps and elevators occupants may use. The listed objects of all kinds
	 * are kept in one set; each kind's info says whether its listed objects are accepted or rejected.
	 */
	public static final class CompRestrictions implements Serializable
	{
		static final long serialVersionUID = 1L;

		public enum Mode
		{
			ALL, NONE, FROM_LIST, FROM_BEHAVIOR
		}

		public static final class CompRestrictionsInfo implements Serializable
		{
			static final long serialVersionUID = 1L;
			/**
			 * A new info allows everything: mode ALL, and rejected is only read in FROM_LIST.
			 */
			public Mode mode = Mode.ALL;
			/** True: the listed objects are refused and all others allowed; false: only they are allowed. */
			public boolean rejected = true;

			@Override
			public boolean equals(Object o)
			{
				return o instanceof CompRestrictionsInfo && mode == ((CompRestrictionsInfo) o).mode
						&& rejected == ((CompRestrictionsInfo) o).rejected;
			}

			@Override
			public int hashCode()
			{
				return Objects.hash(mode, rejected);
			}
		}

		/**
		 * One mode per component kind; the listed objects themselves are shared across kinds in
		 * d_objs.
		 */
		public CompRestrictionsInfo doorInfo = new CompRestrictionsInfo();
		public CompRestrictionsInfo roomInfo = new CompRestrictionsInfo();
		public CompRestrictionsInfo stairInfo = new CompRestrictionsInfo();
		public CompRestrictionsInfo rampInfo = new CompRestrictionsInfo();
		public CompRestrictionsInfo elevatorInfo = new CompRestrictionsInfo();
		/**
		 * Kept without duplicates by identity, which equals and hashCode depend on.
		 */
		private final List<IMerlinObj> d_objs = new ArrayList<>();

		/**
		 * Each object is compared by identity against those already listed, so adding the same
		 * object twice leaves one entry.
		 */
		public void addAll(Collection<? extends IMerlinObj> objs)
		{
			for (IMerlinObj o : objs)
				if (!containsObj(o))
					d_objs.add(o);
		}

		/** The listed objects of the given class. */
		public <T> Collection<T> getObjs(Class<T> cls)
		{
			List<T> ans = new ArrayList<>();
			for (IMerlinObj o : d_objs)
				if (cls.isInstance(o))
					ans.add(cls.cast(o));
			return ans;
		}

		/** Whether the object may be used under the given info of this restriction. */
		boolean allows(CompRestrictionsInfo info, Object obj)
		{
			// In FROM_LIST with rejected true, a listed room gives true != true, which is false,
			// and an unlisted one gives true. With rejected false the results are reversed.
			if (info.mode == Mode.FROM_LIST)
				return info.rejected != containsObj(obj);
			// ALL and FROM_BEHAVIOR allow every object here; NONE allows none.
			return info.mode != Mode.NONE;
		}

		/**
		 * Uses identity, not equals, so an equal but distinct object counts as unlisted.
		 */
		private boolean containsObj(Object obj)
		{
			for (IMerlinObj o : d_objs)
				if (o == obj)
					return true;
			return false;
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof CompRestrictions))
				return false;
			CompRestrictions r = (CompRestrictions) o;
			// The five infos must match and the lists must be the same size. Because neither list
			// holds duplicates, finding each of this list's objects in the other means both hold
			// the same objects, in any order.
			if (!(doorInfo.equals(r.doorInfo) && roomInfo.equals(r.roomInfo) && stairInfo.equals(r.stairInfo)
					&& rampInfo.equals(r.rampInfo) && elevatorInfo.equals(r.elevatorInfo)) || d_objs.size() != r.d_objs.size())
				return false;
			for (IMerlinObj obj : d_objs)
				if (!r.containsObj(obj))
					return false;
			return true;
		}

		@Override
		public int hashCode()
		{
			int h = Objects.hash(doorInfo, roomInfo, stairInfo, rampInfo, elevatorInfo);
			// A sum of identity hashes does not depend on list order, so it agrees with equals.
			for (IMerlinObj obj : d_objs)
				h += System.identityHashCode(obj);
			return h;
		}
	}

	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Properties">

	private static final List<Prop<?>> s_props = new ArrayList<>();

	/**
	 * Appends the descriptor to the registry and returns it, so each PROP_* initializer registers
	 * itself as it runs.
	 */
	private static <P extends Prop<?>> P reg(P p)
	{
		s_props.add(p);
		return p;
	}

	/**
	 * Every key gets the "OccProfile." prefix and a localized description.
	 */
	private static <T> Prop<T> prop(String key, T defVal, String desc)
	{
		return reg(new NamedProp<>("OccProfile." + key, defVal, Intl.intl(desc)));
	}

	@SuppressWarnings("rawtypes")
	private static ICurve constant(double v, Unit<?> unit)
	{
		return new ConstantCurve(new UnitDouble(v, unit));
	}

	/**
	 * A null long description stays null and is not localized.
	 */
	private static Function1dProp function(String key, IFunction1d defVal, String desc, String longDesc)
	{
		return reg(new Function1dProp("OccProfile." + key, defVal, Intl.intl(desc), longDesc == null ? null : Intl.intl(longDesc)));
	}

	/**
	 * Only the outer descriptor is registered; its default says to use the level function. The
	 * inner fprop, keyed with a ".function" suffix, defaults to SFPE_FUNDAMENTAL.
	 */
	private static ProfileFunctionProp profFunction(String key, String desc)
	{
		Function1dProp fprop = new Function1dProp("OccProfile." + key + ".function", SFPE_FUNDAMENTAL, Intl.intl(desc), null);
		return reg(new ProfileFunctionProp("OccProfile." + key, FromLevelFundamental.INSTANCE, fprop));
	}

	/** Speed factor against density (persons/m2): 1 up to 0.54, then falling linearly to 0 at 3.76 (SFPE). */
	private static final IFunction1d SFPE_FUNDAMENTAL = new IFunction1d.Linear(new double[] {0, 0.54, 3.76}, new double[] {1, 1, 0});
	/** Stair speed factor against slope in degrees: the SFPE stair speed constants relative to level walking. */
	public static final IFunction1d SFPE_STAIR_FUNCTION = new IFunction1d.Linear(new double[] {26.57, 28.44, 32.47, 36.87},
			new double[] {1.23 / 1.40, 1.16 / 1.40, 1.08 / 1.40, 1.00 / 1.40});
	/** Ramps are walked at level speed (SFPE). */
	public static final IFunction1d SFPE_RAMP_FUNCTION = new IFunction1d.Linear(new double[] {0}, new double[] {1});

	/**
	 * Keep new descriptors after the existing ones and before PROP_TYPES. getDistVal mixes each
	 * property's registry position into the seed, so reordering changes the values that existing
	 * seeds draw.
	 */
	public static final Prop<String> PROP_NAME = prop("NAME", "", "Name");
	public static final Prop<String> PROP_DESC = prop("DESC", "", "Description");
	public static final Prop<Point3f> PROP_COLOR = prop("COLOR", new Point3f(0.13f, 0.47f, 0.8f), "Color");
	public static final Prop<IUrn<IAvatar>> PROP_OCCMODEL = prop("OCCMODEL", new Urn<>(ShapeAvatar.INSTANCE), "3D Model");
	public static final Prop<IUrn<Integer>> PROP_PRIORITY_LEVEL = prop("PRIORITY_LEVEL", new Urn<>(0), "Priority Level");
	public static final Prop<ICurve> PROP_MAXVEL = prop("MAXVEL", constant(1.19, SI.METER.divide(SI.SECOND)), "Speed");
	public static final Function1dProp PROP_FUNDAMENTAL = function("FUNDAMENTAL", SFPE_FUNDAMENTAL, "Speed Density",
			"Fraction of the speed kept at a given occupant density");
	/**
	 * At 26.57 degrees the factor is 1.23/1.40, about 0.879; at 36.87 it is 1.00/1.40, about
	 * 0.714.
	 */
	public static final Function1dProp PROP_STAIR_SPEED_UP = function("STAIR_SPEED_UP", SFPE_STAIR_FUNCTION, "Up Speed",
			"Fraction of the level speed against the stair slope");
	public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP = profFunction("STAIR_FUNDAMENTAL_UP", "Up Speed Density");
	public static final Function1dProp PROP_STAIR_SPEED_DOWN = function("STAIR_SPEED_DOWN", SFPE_STAIR_FUNCTION, "Down Speed",
			"Fraction of the level speed against the stair slope");
	public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN = profFunction("STAIR_FUNDAMENTAL_DOWN", "Down Speed Density");
	public static final Function1dProp PROP_RAMP_SPEED_UP = function("RAMP_SPEED_UP", SFPE_RAMP_FUNCTION, "Up Speed",
			"Fraction of the level speed against the ramp slope");
	public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP = profFunction("RAMP_FUNDAMENTAL_UP", "Up Speed Density");
	public static final Function1dProp PROP_RAMP_SPEED_DOWN = function("RAMP_SPEED_DOWN", SFPE_RAMP_FUNCTION, "Down Speed",
			"Fraction of the level speed against the ramp slope");
	public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN = profFunction("RAMP_FUNDAMENTAL_DOWN", "Down Speed Density");
	public static final Prop<ICurve> PROP_DIAMETER = prop("DIAMETER", constant(0.4558, SI.METER), "Shoulder Width");
	public static final Prop<ICurve> PROP_HEIGHT = prop("HEIGHT", constant(1.8, SI.METER), "Height");
	public static final Prop<Double> PROP_MIN_SQUEEZE_FACTOR_CONST = prop("MIN_SQUEEZE_FACTOR_CONST", 0.7, "Reduction Factor");
	public static final Prop<UnitDouble> PROP_GEOM_DIAMETER = prop("GEOM_DIAMETER", null, "Minimum Diameter");
	/**
	 * Must come after the four descriptors whose defaults it reads, because static fields
	 * initialize in textual order.
	 */
	public static final Prop<OccShape> PROP_SHAPE = prop("SHAPE", new OccShape(null, PROP_DIAMETER.defVal, PROP_GEOM_DIAMETER.defVal,
			PROP_HEIGHT.defVal, PROP_MIN_SQUEEZE_FACTOR_CONST.defVal), "Shape");
	public static final Prop<IUrn<Boolean>> PROP_ASSIST = prop("ASSIST", new Urn<>(false), "Requires Assistance");
	public static final Prop<ICurve> PROP_INIT_ORIENT = prop("INIT_ORIENT", constant(0, NonSI.DEGREE_ANGLE), "Initial Orientation");
	public static final Prop<IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = prop("REQUIRES_ASSISTANCE", new Urn<>(false), "Requires Assistance to Move");
	public static final Prop<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS = prop("OBEY_ONEWAY_DOORS", new Urn<>(true), "Obey One-way Door Restrictions");
	public static final Prop<IUrn<Boolean>> PROP_WALK_ON_ESCALATORS = prop("WALK_ON_ESCALATORS", new Urn<>(false), "Walk on Escalators");
	public static final Prop<CompRestrictions> PROP_RESTRICTED_COMPONENTS = prop("RESTRICTED_COMPONENTS", new CompRestrictions(), "Restricted Components");
	public static final Prop<ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR = prop("LOCAL_TRAVEL_TIME_FACTOR", constant(1, Unit.ONE), "Current Room Travel Time");
	public static final Prop<ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR = prop("LOCAL_QUEUE_TIME_FACTOR", constant(1, Unit.ONE), "Current Room Queue Time");
	public static final Prop<ICurve> PROP_TAIL_TIME_FACTOR = prop("TAIL_TIME_FACTOR", constant(1, Unit.ONE), "Global Travel Time");
	public static final Prop<ICurve> PROP_ELEVATOR_WAIT_TIME = prop("ELEVATOR_WAIT_TIME", constant(60, SI.SECOND), "Elevator Wait Time");
	public static final Prop<ICurve> PROP_CURR_DOOR_PREF = prop("CURR_DOOR_PREF", constant(100, NonSI.PERCENT), "Current Door Preference");
	public static final Prop<ICurve> PROP_CURRENT_ROOM_DIST_PENALTY = prop("CURRENT_ROOM_DIST_PENALTY", constant(0, SI.METER), "Current Room Distance Penalty");
	public static final Prop<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT = prop("PRINT_EXTRA_OUTPUT", new Urn<>(false), "Print CSV Data");
	public static final Prop<ICurve> PROP_ACCEL_TIME = prop("ACCEL_TIME", constant(1.1, SI.SECOND), "Acceleration Time");
	public static final Prop<ICurve> PROP_PERSIST_TIME = prop("PERSIST_TIME", constant(1.0, SI.SECOND), "Persist Time");
	public static final Prop<ICurve> PROP_COLLISION_RESPONSE_TIME = prop("COLLISION_RESPONSE_TIME", constant(1.5, SI.SECOND), "Collision Response Time");
	public static final Prop<ICurve> PROP_SLOW_FACTOR = prop("SLOW_FACTOR", constant(0.1, Unit.ONE), "Slow Factor");
	public static final Prop<ICurve> PROP_BOUNDARY_LAYER = prop("BOUNDARY_LAYER", constant(0.1, SI.METER), "Wall Boundary Layer");
	public static final Prop<Spacing> PROP_SPACING = prop("SPACING", new Spacing(SpacingType.COMFORT_DIST, constant(0.08, SI.METER)), "Comfort Distance");

	/**
	 * Built once from the registry at this point, so a descriptor registered below this line would
	 * be missing from it.
	 */
	public static final Set<Object> PROP_TYPES = new LinkedHashSet<>(s_props);

	//</editor-fold>

	private static final Random s_seeds = new Random();

	/**
	 * Null for a top-level profile, which then falls back to descriptor defaults. It is fixed at
	 * construction and shared by clones.
	 */
	private final OccProfile d_parent;
	/**
	 * Holds the values set on this profile only. Inherited values are never copied in.
	 */
	private LinkedHashMap<String, Object> d_vals = new LinkedHashMap<>();

	public OccProfile()
	{
		this(null);
	}

	/** A profile reporting the parent's values for every property it does not set itself. */
	public OccProfile(OccProfile parent)
	{
		d_parent = parent;
	}

	/** A new seed for drawing an occupant's values from the distributions. */
	public static long newSeed()
	{
		// Calls on the shared generator are serialized, so each call takes the next value in
		// order.
		synchronized (s_seeds)
		{
			return s_seeds.nextLong();
		}
	}

	public OccProfile getProfParent()
	{
		return d_parent;
	}

	/**
	 * Asks the parent for its full value, which may come from the parent's own parent, so chains
	 * resolve to the nearest stored value.
	 */
	private Object inherited(Prop<?> p)
	{
		return d_parent != null ? d_parent.getProperty(p) : p.defVal;
	}

	/** The value of the property: stored, else the parent's, else the default. The shape gives the cylinder values. */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(Prop<T> p)
	{
		// The cylinder values live inside the shape, so these four are answered from whatever
		// shape this profile reports.
		if (p == PROP_DIAMETER || p == PROP_HEIGHT || p == PROP_MIN_SQUEEZE_FACTOR_CONST || p == PROP_GEOM_DIAMETER)
		{
			OccShape s = getProperty(PROP_SHAPE);
			// The squeeze factor and the minimum diameter come straight from the shape, even when
			// the shape holds null.
			if (p == PROP_MIN_SQUEEZE_FACTOR_CONST)
				return (T) s.minSqueezeFactor;
			if (p == PROP_GEOM_DIAMETER)
				return (T) s.geomShoulderWidth;
			Object v = p == PROP_DIAMETER ? s.shoulderWidth : s.height;
			// For shoulder width and height, a null in the shape falls through to the ordinary
			// lookup below.
			if (v != null)
				return (T) v;
		}
		// A key stored with the value null still counts as stored, so it hides the parent's value.
		return (T) (d_vals.containsKey(p.key) ? d_vals.get(p.key) : inherited(p));
	}

	@Override
	public Object getProperty(Object propID)
	{
		// The generic name id goes through PROP_NAME.
		if (propID == NamedMerlinObj.NAME)
			return getName();
		// Unregistered ids get NOT_SUPPORTED.
		if (propID instanceof Prop && s_props.contains(propID))
			return getProperty((Prop<?>) propID);
		return NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object propID, T val)
	{
		// The generic name id is mapped to PROP_NAME, so the name is kept in the map like any
		// other property.
		if (propID == NamedMerlinObj.NAME)
			propID = PROP_NAME;
		// Anything that is not a registered descriptor is ignored without an event.
		if (!(propID instanceof Prop) || !s_props.contains(propID))
			return;
		String key = ((Prop<?>) propID).key;
		// Setting an equal value again fires nothing. A value equal only to the inherited one is
		// still stored and fires, which setIfNotDefault avoids.
		if (d_vals.containsKey(key) && Objects.equals(d_vals.get(key), val))
			return;
		d_vals.put(key, val);
		changedEvt(propID);
	}

	/** Stores the value, or drops the stored value when the profile would report that value anyway. */
	public <T> void setIfNotDefault(Prop<T> p, T val)
	{
		// Compares with the parent's value or the default, not with the stored one. For example,
		// setting 1.19 m/s speed on a parentless profile equals the default, so a stored override
		// is removed rather than replaced.
		if (Objects.equals(val, inherited(p)))
		{
			// Firing only when a key is actually removed keeps repeated default writes silent.
			if (d_vals.containsKey(p.key))
			{
				d_vals.remove(p.key);
				changedEvt(p);
			}
		}
		else
			setProperty(p, val);
	}

	/** Draws the property's value; a distribution gives the same value for the same seed. */
	public Object getDistVal(Object prop, Random r, long seed)
	{
		// Values that are not distributions, such as a fixed Double, are returned as they are and
		// the Random is left untouched.
		Object v = getProperty(prop);
		if (!(v instanceof IDistributedVal))
			return v;
		// Adding 1 to the registry index keeps the first property, at index 0, from multiplying to
		// zero. The same seed and property then reseed the Random the same way, so an agent's
		// drawn value repeats on every call.
		r.setSeed(seed ^ ((s_props.indexOf(prop) + 1) * 0x9E3779B97F4A7C15L));
		return ((IDistributedVal<?>) v).getValue(r);
	}

	@Override
	public String getName()
	{
		return getProperty(PROP_NAME);
	}

	@Override
	public void setName(String name)
	{
		setProperty(PROP_NAME, name);
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES;
	}

	@SuppressWarnings("unchecked")
	@Override
	public OccProfile clone()
	{
		// The map is copied so edits to the clone do not reach this profile; the stored values and
		// the parent are shared.
		OccProfile c = (OccProfile) super.clone();
		c.d_vals = (LinkedHashMap<String, Object>) d_vals.clone();
		return c;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void restoreFrom(Object snapshot)
	{
		if (!(snapshot instanceof OccProfile))
			return;
		// Only the stored values come back; the parent stays this profile's own, so inherited
		// values follow the current parent.
		d_vals = (LinkedHashMap<String, Object>) ((OccProfile) snapshot).d_vals.clone();
		// Fired without a key because any number of properties may have changed.
		changedEvt();
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
