package merlin.unitsystem;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/**
 * A set of display units, one per unit kind. The kind ids the callers pass: 0 length, 1 time,
 * 2 area per occupant, 3 occupant density, 4 area, 5 speed, 6 occupant diameter, 7 angle,
 * 10 percent, 11 factor. Any other kind is dimensionless.
 */
public abstract class UnitSystem implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final String d_name;
	private final Unit<?>[] d_units;

	protected UnitSystem(String name, Unit<?>[] units)
	{
		d_name = name;
		d_units = units;
	}

	/** The unit of a kind in the English system when english is set, in SI otherwise. */
	public static Unit<?> getType(int kind, boolean english)
	{
		return (english ? EnglishUS.getInstance() : SIUS.getInstance()).getUnit(kind);
	}

	public String getSystemName()
	{
		return d_name;
	}

	/** The display unit of a unit kind. */
	public Unit<?> getUnit(int kind)
	{
		return kind >= 0 && kind < d_units.length && d_units[kind] != null ? d_units[kind] : Unit.ONE;
	}

	public Unit<?> getAngle()
	{
		return getUnit(7);
	}
}
