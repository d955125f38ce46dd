// Replacement for the maker's geometry library type ICurve: written from its callers.
package thunderheadeng.geometry.objs;

/** A curve primitive. */
public interface ICurve extends IPrimitive
{
	/** The curve as line segments (Mesh.LINES) within tol. */
	Mesh getSegments(double tol);
}
