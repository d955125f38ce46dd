// Replacement for the maker's geometry library type IPlanarFace: written from its callers.
package thunderheadeng.geometry.objs;

import java.util.List;

import thunderheadeng.geometry.Plane3d;

/** A flat face. */
public interface IPlanarFace extends IFace
{
	IPolygon toPoly(double angTol);

	/** Adds the boundary (all loops) as segments. */
	void getBoundary(List<? super LineSeg> out);

	/** The plane; its normal follows the stored winding when ccw, else the opposite. */
	Plane3d getPlane(boolean ccw);
}
