// Replacement for the maker's geometry library type LineSeg: written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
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
		if (!box.clip(java.util.List.of(p1, p2), 0).isEmpty())
		{
			results.add(this);
		}
	}

	@Override
	public void pickPoints(IIsectCollector results, IIsectFilter filter, Object locCtxt, Point3d start, Point3d end, Vector3d dir,
			ITest<AABox> domain)
	{
		// a segment has no area to hit
	}
}
