// Replacement for the maker's non-manifold topology type Edge: written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;

/** A straight edge v1 -> v2; curve runs linearly from v1 (t = 0) to v2 (t = 1). */
public class Edge implements Serializable
{
	public Vertex v1, v2;
	/** Rebuilt from the vertices whenever they change (and after reading). */
	public transient IParametric3D curve;
	/** The faces using this edge, each once (rebuilt by the model). */
	public transient List<Face> faces = new ArrayList<>();
	public int[] groups;

	Edge(Vertex a, Vertex b, int[] groups)
	{
		v1 = a;
		v2 = b;
		this.groups = groups;
		reshape();
		a.edges.add(this);
		b.edges.add(this);
	}

	final void reshape()
	{
		curve = new LineSeg3D(v1.loc, v2.loc);
	}

	Vertex other(Vertex v)
	{
		return v == v1 ? v2 : v1;
	}

	public boolean partOfGroup(int g)
	{
		return NmtUtil.has(groups, g);
	}

	public void addGroup(int g)
	{
		groups = NmtUtil.union(groups, new int[]{g});
	}

	public void removeGroup(int g)
	{
		groups = NmtUtil.remove(groups, new int[]{g});
	}
}
