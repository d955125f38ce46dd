package merlin.data.egress.agents;

import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.Polygon;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;

/**
 * An occupant placed in the model: its own profile (made from a shared one), its behavior, the seed its
 * distributed values are drawn with, its location and orientation.
 */
public class EgressAgent extends NamedMerlinObj implements ICompElement, IRestorable, IDisplayableGeomSrc
{
	static final long serialVersionUID = 1L;

	public static final Object LOCATION = "EgressAgent.LOCATION";
	public static final Object ORIENT = "EgressAgent.ORIENT";
	public static final Object PROFILE = "EgressAgent.PROFILE";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, LOCATION, ORIENT);

	private OccProfile d_profile;
	private Behavior d_behavior;
	private long d_seed;
	private Point3d d_location = new Point3d();
	private IEgressOccupiable d_room;
	/** Orientation in radians, or null to draw it from the profile. */
	private Double d_orient;
	private transient UnitDouble d_shoulderWidth;

	public EgressAgent(OccProfile profile, Behavior behavior, long seed)
	{
		super(null);
		d_profile = profile;
		d_behavior = behavior;
		d_seed = seed;
	}

	/** The rooms an occupant of this profile may stand in, by its room restrictions. */
	public static Predicate<IEgressOccupiable> getRoomFilter(OccProfile profile)
	{
		OccProfile.CompRestrictions r = profile.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
		return room -> r.allows(r.roomInfo, room);
	}

	public OccProfile getProfile()
	{
		return d_profile;
	}

	public Behavior getBehavior()
	{
		return d_behavior;
	}

	/** The seed the agent's distributed profile values are drawn with. */
	public long getSeed()
	{
		return d_seed;
	}

	/** Gives the agent another seed, so its profile values are drawn anew. */
	public void setSeed(long seed)
	{
		d_seed = seed;
		d_shoulderWidth = null;
		changedEvt(PROFILE);
	}

	/** Draws a value of a profile property with this agent's seed, so it is the same on every call. */
	public Object calcDistributedProfileVal(Object prop, Random r)
	{
		return d_profile.getDistVal(prop, r, d_seed);
	}

	/** Takes again the values drawn from the profile (after the profile changed). */
	public void updateProps()
	{
		d_shoulderWidth = null;
		changedEvt(PROFILE);
	}

	public UnitDouble getShoulderWidth()
	{
		if (d_shoulderWidth == null)
			d_shoulderWidth = (UnitDouble) calcDistributedProfileVal(OccProfile.PROP_DIAMETER, new Random());
		return d_shoulderWidth;
	}

	public Point3d getLocation()
	{
		return new Point3d(d_location);
	}

	public void setLocation(OccLocation loc)
	{
		d_location = new Point3d(loc.point);
		d_room = loc.room;
		changedEvt(LOCATION);
	}

	/** Heading in radians from +x. */
	public void setOrient(double radians)
	{
		d_orient = radians;
		changedEvt(ORIENT);
	}

	/** The heading: the one set, else the profile's initial orientation drawn with this agent's seed. */
	public UnitDouble getAngle()
	{
		if (d_orient != null)
			return new UnitDouble(d_orient, SI.RADIAN);
		return (UnitDouble) calcDistributedProfileVal(OccProfile.PROP_INIT_ORIENT, new Random());
	}

	/** The footprint at the agent's location: a 16-sided circle of the shoulder width, or the vehicle body. */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		OccProfile.OccShape shape = d_profile.getProperty(OccProfile.PROP_SHAPE);
		Point3d[] pts;
		if (shape.type == VehicleShape.ShapeType.POLYGON)
			pts = shape.vehicleShape.getBodyPoints(d_location, getAngle().get(SI.RADIAN));
		else
		{
			double r = getShoulderWidth().get(SI.METER) * 0.5;
			pts = new Point3d[16];
			for (int i = 0; i < pts.length; i++)
			{
				double a = 2 * Math.PI * i / pts.length;
				pts[i] = new Point3d(d_location.x + r * Math.cos(a), d_location.y + r * Math.sin(a), d_location.z);
			}
		}
		return new DisplayGeom(GeomNodeUtil.newNode(new Polygon(new Point3d[][] {pts})), props);
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object propID, T val)
	{
		if (propID == ORIENT)
			setOrient(((UnitDouble) val).get(SI.RADIAN));
		else if (propID == LOCATION)
		{
			d_location = new Point3d((Point3d) val);
			changedEvt(LOCATION);
		}
		else
			super.setProperty(propID, val);
	}

	@Override
	public Object getProperty(Object propID)
	{
		if (propID == ORIENT)
			return getAngle();
		if (propID == LOCATION)
			return getLocation();
		return super.getProperty(propID);
	}

	@Override
	public void restoreFrom(Object snapshot)
	{
		if (!(snapshot instanceof EgressAgent))
			return;
		EgressAgent a = (EgressAgent) snapshot;
		pauseUpdates();
		setName(a.getName());
		d_profile = a.d_profile;
		d_behavior = a.d_behavior;
		d_seed = a.d_seed;
		d_location = a.d_location;
		d_room = a.d_room;
		d_orient = a.d_orient;
		d_shoulderWidth = null;
		changedEvt(LOCATION, ORIENT);
		resumeUpdates();
	}
}
