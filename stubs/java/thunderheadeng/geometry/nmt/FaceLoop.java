// Replacement for the maker's non-manifold topology type FaceLoop: written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A closed loop of edge uses. A ring (three or more uses) bounds the face; a loop of two uses is one
 * edge lying inside the face, passed once each way.
 */
public class FaceLoop implements Serializable
{
	public final ArrayList<EdgeUse> edges = new ArrayList<>();
	/** The vertex of a vertex-only loop; this model makes none, so it stays null. */
	public Vertex vert;

	/** The start vertex of each use, in loop order. */
	public List<Vertex> getVerts()
	{
		List<Vertex> out = new ArrayList<>(edges.size());
		for (EdgeUse u : edges)
			out.add(u.v1());
		return out;
	}

	boolean isRing()
	{
		return edges.size() > 2;
	}
}
