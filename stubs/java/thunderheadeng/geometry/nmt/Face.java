// Replacement for the maker's non-manifold topology type Face: written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.locationtech.jts.geom.Polygon;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;

/**
 * A planar face. edgeLoops holds the outer ring first (counter-clockwise seen from the plane's normal),
 * then the hole rings (clockwise), then one two-use loop per edge lying inside the face.
 */
public class Face implements Serializable
{
	public int[] groups;
	public Plane3d plane;
	public final List<FaceLoop> edgeLoops = new ArrayList<>();
	/** Set by the model: the frame of the face's plane, the face's region in that frame, its bounds. */
	Model.Frame fr;
	Polygon region;
	AABox box;

	Face(int[] groups, Plane3d plane)
	{
		this.groups = groups;
		this.plane = plane;
	}

	public void addGroup(int g)
	{
		groups = NmtUtil.union(groups, new int[]{g});
	}

	public void removeGroups(int[] gs)
	{
		groups = NmtUtil.remove(groups, gs);
	}

	public boolean partOfGroup(int g)
	{
		return NmtUtil.has(groups, g);
	}

	public double getArea()
	{
		return region.getArea();
	}

	public AABox getBounds()
	{
		return new AABox(box);
	}

	public List<EdgeUse> getUses(Edge e)
	{
		List<EdgeUse> out = new ArrayList<>(2);
		for (FaceLoop l : edgeLoops)
		{
			for (EdgeUse u : l.edges)
			{
				if (u.edge == e)
					out.add(u);
			}
		}
		return out;
	}

	/** Whether e lies inside this face, with the face on both its sides. */
	public boolean isInternalEdge(Edge e)
	{
		for (FaceLoop l : edgeLoops)
		{
			if (!l.isRing() && l.edges.get(0).edge == e)
				return true;
		}
		return false;
	}

	public FaceLoop outerLoop()
	{
		return edgeLoops.isEmpty() || !edgeLoops.get(0).isRing() ? null : edgeLoops.get(0);
	}

	/** Turns the face over: the plane is negated and every loop runs the other way. */
	public void flipOrient()
	{
		plane = plane.negate();
		for (FaceLoop l : edgeLoops)
		{
			Collections.reverse(l.edges);
			for (EdgeUse u : l.edges)
				u.orient = !u.orient;
		}
	}
}
