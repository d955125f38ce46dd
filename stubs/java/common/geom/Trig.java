// Replacement for the maker's geometry library type Trig: written from its callers.
package common.geom;

import javax.vecmath.Vector3d;

public final class Trig
{
	private Trig()
	{
	}

	/** The signed angle in radians (-pi..pi) turning from to to in the XY plane; counter-clockwise is positive. */
	public static double angle(Vector3d from, Vector3d to)
	{
		return Math.atan2(from.x * to.y - from.y * to.x, from.x * to.x + from.y * to.y);
	}
}
