// Replacement for the maker's geometry library type CatmullRomSpline: written from its callers.
package thunderheadeng.geometry.objs;

/** Catmull-Rom splines; only the parameterization kinds are used. */
public class CatmullRomSpline
{
	/** Knot spacing: uniform, centripetal (sqrt of chord length) or chordal (chord length). */
	public enum Type
	{
		UNIFORM, CENTRIPETAL, CHORDAL
	}
}
