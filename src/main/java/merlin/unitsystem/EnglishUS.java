/*
 * Holds the one English unit set, built by the private constructor and shared through getInstance;
 * UnitSystem.getType returns its units when english is set.
 */
package merlin.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/** The English unit system: feet, seconds, occupants per square foot; diameters in inches. */
public class EnglishUS extends UnitSystem
{
	private static final long serialVersionUID = 1L;
	private static final EnglishUS INSTANCE = new EnglishUS();

	private EnglishUS()
	{
		// Slots follow UnitSystem's kind ids, so length is feet and occupant diameter is inches;
		// the null slots resolve to Unit.ONE in getUnit.
		super("English", new Unit<?>[] {NonSI.FOOT, SI.SECOND, NonSI.FOOT.pow(2), Unit.ONE.divide(NonSI.FOOT.pow(2)),
			NonSI.FOOT.pow(2), NonSI.FOOT.divide(SI.SECOND), NonSI.INCH, NonSI.DEGREE_ANGLE, null, null, NonSI.PERCENT, Unit.ONE});
	}

	public static EnglishUS getInstance()
	{
		return INSTANCE;
	}
}
