// Replacement for the maker's results-library type Geometry: written from its callers.
package results.nativebuffered;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/**
 * Constants of the results geometry.
 */
public final class Geometry
{
	/** Length unit of all geometry coordinates (the same as the model's). */
	public static final Unit<?> LU = SI.METER;

	private Geometry()
	{
	}
}
