// Replacement for the maker's geometry library type IFace: written from its callers.
package thunderheadeng.geometry.objs;

import thunderheadeng.util.Pair;

/** A surface primitive. */
public interface IFace extends IPrimitive
{
	/** Triangles (Mesh.TRIANGLES) wound as the face is stored. */
	Mesh triangulate(double tol);

	/** The triangles, and whether they are counter-clockwise for the requested orientation (ccw). */
	default Pair<Mesh, Boolean> triangulate(double tol, boolean ccw)
	{
		return new Pair<>(triangulate(tol), ccw);
	}
}
