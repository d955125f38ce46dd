// Replacement for the maker's geometry library type Point: written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/** A point primitive. */
public class Point implements IPrimitive
{
	public final Point3d loc;

	public Point(Point3d loc)
	{
		this.loc = loc;
	}

	@Override
	public int getNumPrims(int typeMask)
	{
		return (typeMask & POINTS) != 0 ? 1 : 0;
	}

	@Override
	public boolean isShell()
	{
		return true;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		return box.add(loc);
	}

	@Override
	public Point transform(TransformInfo xform, int flags)
	{
		return new Point(xform.transform(loc));
	}

	@Override
	public Point optimize(IPointOptimizer opt)
	{
		return new Point(opt.optimize(loc));
	}

	@Override
	public void pickBox(Object locCtxt, IIsectFilter filter, ConvexHull box, IBoxCollector results) throws CancelledException
	{
		if (box.classify(loc, 0) != ConvexHull.PointClassify.OUTSIDE)
		{
			results.add(this);
		}
	}

	@Override
	public void pickPoints(IIsectCollector results, IIsectFilter filter, Object locCtxt, Point3d start, Point3d end, Vector3d dir,
			ITest<AABox> domain)
	{
		// a point has no area to hit
	}
}
