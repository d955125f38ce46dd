// Stand-in for the maker's 3D-renderer type IBoxCollector (the renderer can't be had).
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Pair;

/**
 * Receives what a box pick finds; throwing CancelledException stops the pick.
 */
public interface IBoxCollector
{
	/** A found object that is not a face. */
	void addNonFace(Object obj) throws CancelledException;

	/** A found face of obj with its props; sideChange gives, on demand, a point on it and its normal. */
	void addFace(Object obj, Supplier<Pair<Point3d, Vector3d>> sideChange, IPrimProps props) throws CancelledException;
}
