// Replacement for the simulator's data model type Camera: written from its callers.
package inferno.data2;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A saved camera of the results viewer: a property map; an unset property gives its default.
 */
public class Camera
{
	public enum Type
	{
		ORTHO, PERSPECTIVE
	}

	/** Pan, tilt or zoom range of a security camera and its fastest change. */
	public static class PTZSpec
	{
		public double rangeMin, rangeMax, maxSpeed;

		public PTZSpec(double rangeMin, double rangeMax, double maxSpeed)
		{
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
			this.maxSpeed = maxSpeed;
		}
	}

	public static final Object PROP_LOC = "loc", PROP_REF = "ref", PROP_UP = "up", PROP_ZOOM_LOC = "zoomLoc", PROP_NAME = "name",
			PROP_TYPE = "type", PROP_FOV = "fov", PROP_ZOOM = "zoom", PROP_SECURITY = "security", PROP_PTZ_ORIENT = "ptzOrient",
			PROP_PAN_INFO = "pan", PROP_TILT_INFO = "tilt", PROP_ZOOM_INFO = "zoomInfo";

	private static final Map<Object, Object> s_defaults = new HashMap<>();
	static
	{
		s_defaults.put(PROP_LOC, new Point3d(0, 0, 10));
		s_defaults.put(PROP_REF, new Point3d());
		s_defaults.put(PROP_UP, new Vector3d(0, 1, 0));
		s_defaults.put(PROP_ZOOM_LOC, new Point2d());
		s_defaults.put(PROP_NAME, "");
		s_defaults.put(PROP_TYPE, Type.PERSPECTIVE);
		s_defaults.put(PROP_FOV, Math.PI / 4);
		s_defaults.put(PROP_ZOOM, 1.0);
		s_defaults.put(PROP_SECURITY, false);
	}

	private final Map<Object, Object> d_vals = new HashMap<>();

	public Object get(Object prop)
	{
		return d_vals.containsKey(prop) ? d_vals.get(prop) : s_defaults.get(prop);
	}

	public void set(Object prop, Object val)
	{
		d_vals.put(prop, val);
	}
}
