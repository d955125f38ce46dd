// Replacement for the maker's geometry library type TransformInfo: written from its callers.
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/** An affine transform held as a matrix. */
public class TransformInfo implements Serializable
{
	private final Matrix4d d_m;

	public TransformInfo(Matrix4d m)
	{
		d_m = new Matrix4d(m);
	}

	/** A copy of the matrix. */
	public Matrix4d getMatrix()
	{
		return new Matrix4d(d_m);
	}

	public boolean isIdentity()
	{
		Matrix4d i = new Matrix4d();
		i.setIdentity();
		return d_m.equals(i);
	}

	/** this * local: applies local first, then this. */
	public TransformInfo concatenate(TransformInfo local)
	{
		Matrix4d m = new Matrix4d(d_m);
		m.mul(local.d_m);
		return new TransformInfo(m);
	}

	public Point3d transform(Point3d p)
	{
		Point3d r = new Point3d(p);
		d_m.transform(r);
		return r;
	}
}
