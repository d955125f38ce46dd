// Replacement for the maker's geometry library type GeomConstants: written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Shared constant points and vectors; callers must not change them. */
public class GeomConstants
{
	public static final Point3d PNT3D_ORIGIN = new Point3d(0, 0, 0);
	public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
	public static final Vector3d VEC3D_ZNEG = new Vector3d(0, 0, -1);
}
