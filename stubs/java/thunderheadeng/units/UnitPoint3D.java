// Replacement for the maker's units library type UnitPoint3D: written from its callers.
package thunderheadeng.units;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

/** An immutable point whose coordinates share one length unit. */
public class UnitPoint3D
{
	private final double d_x, d_y, d_z;
	private final Unit<?> d_unit;

	public UnitPoint3D(double x, double y, double z, Unit<?> unit)
	{
		d_x = x;
		d_y = y;
		d_z = z;
		d_unit = unit;
	}

	/** The point p, given in unit from, expressed in unit to. */
	public static UnitPoint3D convert(Point3d p, Unit<?> from, Unit<?> to)
	{
		return new UnitPoint3D(from.convert(p.x, to), from.convert(p.y, to), from.convert(p.z, to), to);
	}

	public Point3d getPoint3dValue(Unit<?> unit)
	{
		return new Point3d(d_unit.convert(d_x, unit), d_unit.convert(d_y, unit), d_unit.convert(d_z, unit));
	}

	public Unit<?> getUnit()
	{
		return d_unit;
	}

	public UnitDouble xu()
	{
		return new UnitDouble(d_x, d_unit);
	}

	public UnitDouble yu()
	{
		return new UnitDouble(d_y, d_unit);
	}
}
