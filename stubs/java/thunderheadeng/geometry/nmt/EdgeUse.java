// Replacement for the maker's non-manifold topology type EdgeUse: written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;

/** One pass of a face loop along an edge; orient is true when the pass runs from edge.v1 to edge.v2. */
public class EdgeUse implements Serializable
{
	public final Edge edge;
	public boolean orient;

	EdgeUse(Edge edge, boolean orient)
	{
		this.edge = edge;
		this.orient = orient;
	}

	public Vertex v1()
	{
		return orient ? edge.v1 : edge.v2;
	}

	Vertex v2()
	{
		return orient ? edge.v2 : edge.v1;
	}

	/** Tangent in the direction of the pass. */
	public Vector3d getTangent(double t)
	{
		Vector3d d = edge.curve.getTangent(orient ? t : 1 - t);
		if (!orient)
			d.negate();
		return d;
	}

	/** The edge's curve in the direction of the pass. */
	public IParametric3D curve()
	{
		return new LineSeg3D(v1().loc, v2().loc);
	}
}
