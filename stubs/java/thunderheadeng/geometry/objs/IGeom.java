// Replacement for the maker's geometry library type IGeom: written from its callers.
package thunderheadeng.geometry.objs;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/**
 * A piece of geometry: a primitive or a group of them. Primitive type masks: FACES 1, CURVES 2,
 * POINTS 4.
 */
public interface IGeom extends java.io.Serializable
{
	int FACES = 1, CURVES = 2, POINTS = 4;

	/** Number of primitives whose type is in the mask. */
	int getNumPrims(int typeMask);

	/** True unless the geometry is a closed solid. */
	boolean isShell();

	/** Grows box to include this geometry and returns it. */
	AABox getBoundingBox(AABox box);

	IGeom transform(TransformInfo xform, int flags);

	/** A copy with every point passed through the optimizer. */
	IGeom optimize(IPointOptimizer opt);

	/** Reports each primitive that reaches into the hull. */
	void pickBox(Object locCtxt, IIsectFilter filter, ConvexHull box, IBoxCollector results) throws CancelledException;

	/** Reports where the segment start-end hits faces (within the domain). */
	void pickPoints(IIsectCollector results, IIsectFilter filter, Object locCtxt, Point3d start, Point3d end, Vector3d dir,
			ITest<AABox> domain);

	/** Marks each primitive whose bounds pass the test. */
	void find(ITest<AABox> test, IResult<? super IPrimitive> results);

	void getAll(IResult<? super IPrimitive> results);

	/** Adds the parts of this geometry (itself when it is a primitive). */
	default Collection<IGeom> explode(Collection<IGeom> results)
	{
		results.add(this);
		return results;
	}
}
