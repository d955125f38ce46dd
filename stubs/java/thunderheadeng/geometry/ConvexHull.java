// Replacement for the maker's geometry library type ConvexHull: written from its callers.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;

/** A convex volume: the points behind every plane (plane normals point out of the hull). */
public class ConvexHull
{
	public enum PointClassify
	{
		INSIDE, ON, OUTSIDE
	}

	public final List<Plane3d> planes;

	public ConvexHull(List<Plane3d> planes)
	{
		this.planes = new ArrayList<>(planes);
	}

	public PointClassify classify(Point3d p, double tol)
	{
		PointClassify r = PointClassify.INSIDE;
		for (Plane3d pl : planes)
		{
			double d = pl.dot(p);
			if (d > tol)
			{
				return PointClassify.OUTSIDE;
			}
			if (d >= -tol)
			{
				r = PointClassify.ON;
			}
		}
		return r;
	}

	/** How the box lies against the hull (INTERSECTS may be reported for a box just outside a corner). */
	public Containment test(AABox b, double tol)
	{
		if (b.isEmpty())
		{
			return Containment.OUTSIDE;
		}
		Point3d[] vs = b.getVerts();
		boolean inside = true;
		for (Plane3d pl : planes)
		{
			int out = 0;
			for (Point3d v : vs)
			{
				double d = pl.dot(v);
				if (d > tol)
				{
					++out;
				}
				if (d > -tol)
				{
					inside = false;
				}
			}
			if (out == vs.length)
			{
				return Containment.OUTSIDE;
			}
		}
		return inside ? Containment.INSIDE : Containment.INTERSECTS;
	}

	/** The part of a planar convex polygon inside the hull (empty when none). */
	public List<Point3d> clip(List<Point3d> poly, double tol)
	{
		List<Point3d> cur = new ArrayList<>(poly);
		for (Plane3d pl : planes)
		{
			List<Point3d> next = new ArrayList<>();
			for (int i = 0; i < cur.size(); ++i)
			{
				Point3d a = cur.get(i), b = cur.get((i + 1) % cur.size());
				double da = pl.dot(a), db = pl.dot(b);
				if (da <= tol)
				{
					next.add(a);
				}
				if ((da < -tol && db > tol) || (da > tol && db < -tol))
				{
					Point3d x = new Point3d();
					x.interpolate(a, b, da / (da - db));
					next.add(x);
				}
			}
			cur = next;
			if (cur.isEmpty())
			{
				break;
			}
		}
		return cur;
	}
}
