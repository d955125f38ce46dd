// Replacement for the simulator's data model type OccProfileSim: written from its callers.
package inferno.sim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Point3f;

import inferno.data2.ANode;
import inferno.data2.value.IFunction1d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;

/**
 * An occupant profile of the simulator: a value for each property. The properties "defined" are those
 * that differ from the simulator's defaults (only they are written). Distributed properties draw an
 * occupant's value with the occupant's seed for that property.
 */
public class OccProfileSim
{
	/** A property of a profile; distributed ones hold a curve or urn to draw from. */
	public static class OccProp<T> extends Prop<T>
	{
		private static final long serialVersionUID = 1L;
		private final boolean d_dist;

		OccProp(String name, boolean dist)
		{
			super("OccProfile." + name, null);
			d_dist = dist;
		}

		@Override
		public boolean isDistributed()
		{
			return d_dist;
		}
	}

	/** A property whose value may be null. */
	public static class NullableProp<T> extends OccProp<T>
	{
		private static final long serialVersionUID = 1L;

		NullableProp(String name)
		{
			super(name, false);
		}
	}

	/** A property holding a length or time, written in its default unit. */
	public static class UnitDoubleOccProp extends NullableProp<UnitDouble>
	{
		private static final long serialVersionUID = 1L;
		public final Unit<?> defaultUnit;

		UnitDoubleOccProp(String name, Unit<?> defaultUnit)
		{
			super(name);
			this.defaultUnit = defaultUnit;
		}
	}

	/** The speed-density function of a sloped terrain, given the profile. */
	public interface IProfileFunction
	{
		IFunction1d apply(OccProfileSim profile);
	}

	/** A function of its own. */
	public static class ConstProfileFunction implements IProfileFunction
	{
		public final IFunction1d function;

		public ConstProfileFunction(IFunction1d function)
		{
			this.function = function;
		}

		@Override
		public IFunction1d apply(OccProfileSim profile)
		{
			return function;
		}
	}

	/** The profile's level-terrain function ({@link #PROP_FUNDAMENTAL}). */
	public static class FromLevelFundamental implements IProfileFunction
	{
		public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();

		@Override
		public IFunction1d apply(OccProfileSim profile)
		{
			return profile.getProperty(PROP_FUNDAMENTAL);
		}
	}

	/** How occupants keep apart: a comfort distance (m), a density (1/m2) or an area per occupant (m2). */
	public static class Spacing
	{
		public enum Type
		{
			COMFORT_DIST, DENSITY, AREA
		}

		public final Type type;
		public final ICurve<?> val;

		public Spacing(Type type, ICurve<?> val)
		{
			this.type = type;
			this.val = val;
		}
	}

	/** The nodes occupants of the profile must not use (reject) or may only use (accept). */
	public static class CompRestrictions
	{
		public final Collection<ANode> nodes = new ArrayList<>();
		public boolean reject = true, elevatorsFromBehavior;
	}

	public static final Map<String, Prop<?>> PROP_TYPES_MAP = new LinkedHashMap<>();

	private static <T> OccProp<T> reg(OccProp<T> p)
	{
		PROP_TYPES_MAP.put(p.key, p);
		return p;
	}

	private static <T> OccProp<T> prop(String name)
	{
		return reg(new OccProp<>(name, false));
	}

	private static <T> OccProp<T> dist(String name)
	{
		return reg(new OccProp<>(name, true));
	}

	public static final Prop<String> PROP_NAME = prop("NAME");
	public static final Prop<Point3f> PROP_COLOR = prop("COLOR");
	public static final Prop<IUrn<String>> PROP_OCCMODEL = dist("OCCMODEL");
	public static final Prop<IUrn<Integer>> PROP_PRIORITY_LEVEL = dist("PRIORITY_LEVEL");
	public static final Prop<ICurve<?>> PROP_MAXVEL = dist("MAXVEL");
	public static final Prop<IFunction1d> PROP_FUNDAMENTAL = prop("FUNDAMENTAL");
	public static final Prop<IFunction1d> PROP_STAIR_SPEED_UP = prop("STAIR_SPEED_UP");
	public static final Prop<IProfileFunction> PROP_STAIR_FUNDAMENTAL_UP = prop("STAIR_FUNDAMENTAL_UP");
	public static final Prop<IFunction1d> PROP_STAIR_SPEED_DOWN = prop("STAIR_SPEED_DOWN");
	public static final Prop<IProfileFunction> PROP_STAIR_FUNDAMENTAL_DOWN = prop("STAIR_FUNDAMENTAL_DOWN");
	public static final Prop<IFunction1d> PROP_RAMP_SPEED_UP = prop("RAMP_SPEED_UP");
	public static final Prop<IProfileFunction> PROP_RAMP_FUNDAMENTAL_UP = prop("RAMP_FUNDAMENTAL_UP");
	public static final Prop<IFunction1d> PROP_RAMP_SPEED_DOWN = prop("RAMP_SPEED_DOWN");
	public static final Prop<IProfileFunction> PROP_RAMP_FUNDAMENTAL_DOWN = prop("RAMP_FUNDAMENTAL_DOWN");
	public static final Prop<ICurve<?>> PROP_DIAMETER = dist("DIAMETER");
	public static final Prop<ICurve<?>> PROP_HEIGHT = dist("HEIGHT");
	public static final Prop<Double> PROP_MIN_SQUEEZE_FACTOR_CONST = prop("MIN_SQUEEZE_FACTOR_CONST");
	public static final UnitDoubleOccProp PROP_GEOM_DIAMETER = (UnitDoubleOccProp) reg(new UnitDoubleOccProp("GEOM_DIAMETER", SI.METER));
	public static final Prop<VehicleBody> PROP_VEHICLE_BODY = reg(new NullableProp<>("VEHICLE_BODY"));
	public static final Prop<IUrn<Boolean>> PROP_ASSIST = dist("ASSIST");
	public static final Prop<ICurve<?>> PROP_INIT_ORIENT = dist("INIT_ORIENT");
	public static final Prop<IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = dist("REQUIRES_ASSISTANCE");
	public static final Prop<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS = dist("OBEY_ONEWAY_DOORS");
	public static final Prop<IUrn<Boolean>> PROP_WALK_ON_ESCALATORS = dist("WALK_ON_ESCALATORS");
	public static final Prop<CompRestrictions> PROP_RESTRICTED_COMPONENTS = prop("RESTRICTED_COMPONENTS");
	public static final Prop<ICurve<?>> PROP_LOCAL_TRAVEL_TIME_FACTOR = dist("LOCAL_TRAVEL_TIME_FACTOR");
	public static final Prop<ICurve<?>> PROP_LOCAL_QUEUE_TIME_FACTOR = dist("LOCAL_QUEUE_TIME_FACTOR");
	public static final Prop<ICurve<?>> PROP_TAIL_TIME_FACTOR = dist("TAIL_TIME_FACTOR");
	public static final Prop<ICurve<?>> PROP_ELEVATOR_WAIT_TIME = dist("ELEVATOR_WAIT_TIME");
	public static final Prop<ICurve<?>> PROP_CURR_DOOR_PREF = dist("CURR_DOOR_PREF");
	public static final Prop<ICurve<?>> PROP_CURRENT_ROOM_DIST_PENALTY = dist("CURRENT_ROOM_DIST_PENALTY");
	public static final Prop<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT = dist("PRINT_EXTRA_OUTPUT");
	public static final Prop<ICurve<?>> PROP_ACCEL_TIME = dist("ACCEL_TIME");
	public static final Prop<ICurve<?>> PROP_PERSIST_TIME = dist("PERSIST_TIME");
	public static final Prop<ICurve<?>> PROP_COLLISION_RESPONSE_TIME = dist("COLLISION_RESPONSE_TIME");
	public static final Prop<ICurve<?>> PROP_SLOW_FACTOR = dist("SLOW_FACTOR");
	public static final Prop<ICurve<?>> PROP_BOUNDARY_LAYER = dist("BOUNDARY_LAYER");
	public static final Prop<Spacing> PROP_SPACING = prop("SPACING");
	/** Set by behaviours only (not a profile value): the occupant's reaction time and group. */
	public static final Prop<Double> PROP_REAC_TIME = new OccProp<>("REAC_TIME", false);
	public static final Prop<IOccGroup> PROP_OCCUPANT_GROUP = new NullableProp<>("OCCUPANT_GROUP");

	private final Map<Prop<?>, Object> d_vals = new HashMap<>();
	private final Set<Prop<?>> d_defined = new HashSet<>();

	/** Sets the value; defined: it differs from the simulator's default. */
	public <T> void set(Prop<T> p, T val, boolean defined)
	{
		d_vals.put(p, val);
		if (defined)
			d_defined.add(p);
	}

	@SuppressWarnings("unchecked")
	public <T> T getProperty(Prop<T> p)
	{
		return (T) d_vals.get(p);
	}

	public boolean isDefined(Prop<?> p)
	{
		return d_defined.contains(p);
	}

	/** The value, or for a distribution the value drawn with the seed. */
	public Object getDistVal(Prop<?> p, Random r, long seed)
	{
		Object v = getProperty(p);
		if (!(v instanceof IDistributedVal))
			return v;
		r.setSeed(seed);
		return ((IDistributedVal<?>) v).getValue(r);
	}

	/** The spacing value drawn with the seed. */
	public UnitDouble getSpacingVal(Random r, long seed)
	{
		r.setSeed(seed);
		return getProperty(PROP_SPACING).val.getValue(r);
	}

	/**
	 * The gap an occupant of the given radius keeps to others: the comfort distance itself, or the
	 * side of the square area per occupant (1/density) less the occupant's diameter (not below 0).
	 */
	public UnitDouble getComfortDistance(Random r, long seed, UnitDouble occupantRadius)
	{
		Spacing s = getProperty(PROP_SPACING);
		UnitDouble v = getSpacingVal(r, seed);
		if (s.type == Spacing.Type.COMFORT_DIST)
			return v;
		double area = s.type == Spacing.Type.AREA ? v.getValueNoUnit() : 1 / v.getValueNoUnit();
		return new UnitDouble(Math.max(0, Math.sqrt(area) - 2 * occupantRadius.get(SI.METER)), SI.METER);
	}
}
