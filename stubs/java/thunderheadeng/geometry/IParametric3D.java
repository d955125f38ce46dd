// Replacement for the maker's geometry library type IParametric3D: written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A 3D curve over t in [0, 1]. */
public interface IParametric3D extends java.io.Serializable
{
	Point3d get(double t);

	/** A new vector: the (unnormalized) derivative at t. */
	Vector3d getTangent(double t);

	boolean isLinear();

	double length();

	/** The curve in the plane's 2D frame, given the plane's world-to-local transform. */
	IParametric2D projectToPlane(Plane3d p, Matrix4d worldToLocal);
}
