// Replacement for the maker's geometry library type LineSeg: written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/** A straight segment primitive p1 -> p2. */
public class LineSeg implements ICurve
{
	public final Point3d p1, p2;

	public LineSeg(Point3d p1, Point3d p2)
	{
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	public Mesh getSegments(double tol)
	{
		return new Mesh(Mesh.LINES, new Point3d[] { p1, p2 }, new int[] { 0, 1 });
	}

	@Override
	public int getNumPrims(int typeMask)
	{
		return (typeMask & CURVES) != 0 ? 1 : 0;
	}

	@Override
	public boolean isShell()
	{
		return true;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		return box.add(p1, p2);
	}

	@Override
	public LineSeg transform(TransformInfo xform, int flags)
	{
		return new LineSeg(xform.transform(p1), xform.transform(p2));
	}

	@Override
	public LineSeg optimize(IPointOptimizer opt)
	{
		return new LineSeg(opt.optimize(p1), opt.optimize(p2));
	}

	@Override
	public void pickBox(Object locCtxt, IIsectFilter filter, ConvexHull box, IBoxCollector results) throws CancelledException
	{
		// clip the parameter range against each plane
		double t0 = 0, t1 = 1;
		for (Plane3d pl : box.planes)
		{
			double d0 = pl.dot(p1), d1 = pl.dot(p2);
			if (d0 > 0 && d1 > 0)
			{
				return;
			}
			if (d0 > 0)
			{
				t0 = Math.max(t0, d0 / (d0 - d1));
			}
			else if (d1 > 0)
			{
				t1 = Math.min(t1, d0 / (d0 - d1));
			}
			if (t0 > t1)
			{
				return;
			}
		}
		results.add(this);
	}

	@Override
	public void pickPoints(IIsectCollector results, IIsectFilter filter, Object locCtxt, Point3d start, Point3d end, Vector3d dir,
			ITest<AABox> domain)
	{
		// a segment has no area to hit
	}

	@Override
	public String toString()
	{
		return "LineSeg[" + p1 + " -> " + p2 + "]";
	}
}
