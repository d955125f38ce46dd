// Replacement for the maker's non-manifold topology type Vertex: written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** A point of the model, shared by the edges that end at it. */
public class Vertex implements Serializable
{
	public Point3d loc;
	public int[] groups = new int[0];
	/** The face a lone vertex lies in; this model makes no lone vertices, so it stays null. */
	public Face face;
	/** The edges ending here (rebuilt by the model). */
	public transient List<Edge> edges = new ArrayList<>();

	Vertex(Point3d loc)
	{
		this.loc = loc;
	}
}
