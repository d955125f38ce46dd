// Stand-in for the maker's 3D-renderer type CameraRecord (the renderer can't be had): a data
// holder, saved with the model.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A camera state: where it is, what it looks at and which way is up.
 */
public class CameraRecord implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final Point3d eye;
	public final Point3d target;
	public final Vector3d up;

	public CameraRecord(Point3d eye, Point3d target, Vector3d up)
	{
		this.eye = new Point3d(eye);
		this.target = new Point3d(target);
		this.up = new Vector3d(up);
	}
}
