// Replacement for the maker's geometry library type Quad: written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A four-cornered planar polygon p1..p4. */
public class Quad extends Polygon
{
	public final Point3d p1, p2, p3, p4;

	public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4)
	{
		super(new Point3d[][] { { p1, p2, p3, p4 } });
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}

	@Override
	public Quad transform(TransformInfo xform, int flags)
	{
		return new Quad(xform.transform(p1), xform.transform(p2), xform.transform(p3), xform.transform(p4));
	}
}
