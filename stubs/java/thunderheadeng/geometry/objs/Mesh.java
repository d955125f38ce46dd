// Replacement for the maker's geometry library type Mesh: written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Indexed primitives: primtype LINES (2 indices each), TRIANGLES (3) or QUADS (4). */
public class Mesh implements java.io.Serializable
{
	public static final int LINES = 1, TRIANGLES = 2, QUADS = 3;

	public final int primtype;
	public final Point3d[] vertices;
	public final int[] indices;

	public Mesh(int primtype, Point3d[] vertices, int[] indices)
	{
		this.primtype = primtype;
		this.vertices = vertices;
		this.indices = indices;
	}
}
