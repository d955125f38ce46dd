package merlin.geom;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/**
 * The units geometry is stored in: model coordinates are metres, angles radians.
 */
public class Geometry
{
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit ANGLE_UNIT = SI.RADIAN;
}
