// Replacement for the maker's geometry library type IPolygon: written from its callers.
package thunderheadeng.geometry.objs;

import java.util.Random;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A planar polygon: loop 0 is the outline, further loops are holes. */
public interface IPolygon extends IPlanarFace
{
	int getNumLoops();

	int getNumPoints(int loop);

	int getNumVerts();

	Point3d getPoint(int loop, int ix);

	/** Unit normal (zero when degenerate), following the stored winding when ccw. */
	Vector3d getNormal(boolean ccw);

	/**
	 * Random points inside the polygon, or null when it has no area. Unless onBoundary, points
	 * within tol of an edge are skipped (the supplier gives null if it keeps failing).
	 */
	Supplier<Point3d> getPointGenerator(Random rand, boolean onBoundary, double tol);
}
