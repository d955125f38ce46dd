package merlin.geom;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.vecmath.Point3d;

import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/**
 * Spatial index (an R-tree by bounding box) of displayable model objects. Updates are
 * serialized; finds may run on several threads while no update runs.
 */
public class GeomLocator
{
	private final RTree<IDisplayableGeomSrc> d_tree = new RTree<>();
	private final Map<IDisplayableGeomSrc, AABox> d_boxes = new IdentityHashMap<>();

	public GeomLocator(MerlinData data)
	{
	}

	/** Inserts the object, or moves it to its current bounds. */
	public synchronized void update(IDisplayableGeomSrc obj)
	{
		remove(obj);
		AABox b = getBounds(obj);
		if (!b.isEmpty())
		{
			d_tree.insert(b, obj);
			d_boxes.put(obj, b);
		}
	}

	public synchronized void remove(IDisplayableGeomSrc obj)
	{
		AABox b = d_boxes.remove(obj);
		if (b != null)
		{
			d_tree.remove(b, obj);
		}
	}

	/**
	 * Marks every indexed object whose bounds the test does not find OUTSIDE. The mode flags are
	 * taken for the callers' sake; every mode searches all indexed objects.
	 */
	public void find(ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result, int mode)
	{
		d_tree.find(test, result);
	}

	/** An agent's footprint (its cylinder, or its vehicle outlines turned any way); else the shown geometry. */
	private static AABox getBounds(IDisplayableGeomSrc obj)
	{
		if (obj instanceof ImportedGeom)
		{
			return new AABox(((ImportedGeom) obj).getBounds());
		}
		if (obj instanceof EgressAgent)
		{
			EgressAgent a = (EgressAgent) obj;
			Point3d loc = a.getLocation();
			double r = a.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5;
			OccProfile.OccShape shape = a.getProfile().getProperty(OccProfile.PROP_SHAPE);
			if (shape != null && shape.type == VehicleShape.ShapeType.POLYGON)
			{
				// the overlap test may turn the outline to any heading: bound it in every direction
				for (Point3d p : shape.vehicleShape.getOuterPoints(loc, 0))
				{
					r = Math.max(r, Math.hypot(p.x - loc.x, p.y - loc.y));
				}
				for (Point3d p : shape.vehicleShape.getBodyPoints(loc, 0))
				{
					r = Math.max(r, Math.hypot(p.x - loc.x, p.y - loc.y));
				}
			}
			return new AABox().set(loc.x - r, loc.y - r, loc.z - r, loc.x + r, loc.y + r, loc.z + r);
		}
		DisplayGeom dg = obj.getDisplayGeom(null);
		return dg == null || dg.node == null ? new AABox() : dg.node.getBoundingBox(new AABox());
	}
}
