package merlin.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** The metric unit system: metres, seconds, occupants per square metre; diameters in cm. */
public class SIUS extends UnitSystem
{
	private static final long serialVersionUID = 1L;
	private static final SIUS INSTANCE = new SIUS();

	private SIUS()
	{
		super("SI", new Unit<?>[] {SI.METER, SI.SECOND, SI.METER.pow(2), Unit.ONE.divide(SI.METER.pow(2)), SI.METER.pow(2),
			SI.METER.divide(SI.SECOND), SI.CENTI(SI.METER), NonSI.DEGREE_ANGLE, null, null, NonSI.PERCENT, Unit.ONE});
	}

	public static SIUS getInstance()
	{
		return INSTANCE;
	}

	/** The SI unit of a unit kind. */
	public static Unit<?> unit(int kind)
	{
		return INSTANCE.getUnit(kind);
	}

	/** A value in the SI unit of a unit kind. */
	public static UnitDouble newud(double value, int kind)
	{
		return new UnitDouble(value, unit(kind));
	}
}
