// Replacement for the simulator's data model type Vertex: written from its callers.
package inferno.data2;

import javax.vecmath.Point3d;

/**
 * A vertex of the navigation mesh (compared by identity).
 */
public class Vertex
{
	public final Point3d p;

	public Vertex(Point3d p)
	{
		this.p = p;
	}
}
