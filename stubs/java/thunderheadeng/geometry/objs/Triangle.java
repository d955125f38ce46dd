// Replacement for the maker's geometry library type Triangle: written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A triangle p1, p2, p3. */
public class Triangle extends Polygon
{
	public final Point3d p1, p2, p3;

	public Triangle(Point3d p1, Point3d p2, Point3d p3)
	{
		super(new Point3d[][] { { p1, p2, p3 } });
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	@Override
	public Triangle transform(TransformInfo xform, int flags)
	{
		return new Triangle(xform.transform(p1), xform.transform(p2), xform.transform(p3));
	}
}
