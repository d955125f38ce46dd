// Stand-in for the maker's 3D-renderer type CursorTool (the renderer can't be had). With no 3D
// view, picking maps a click on the (blank) view panel to the working plane, seen from the top.
package thunderheadeng.scene3d.navtools;

import java.awt.Component;

import javax.vecmath.Point3d;

/**
 * The tool that picks points in the 3D view.
 */
public class CursorTool
{
	/** Pixels per length unit of the fixed top-down view. */
	public static final double PIXELS_PER_UNIT = 20;

	/**
	 * The point on the working plane (height z) under the panel pixel (x, y): the panel's centre is
	 * the origin, x grows to the right and y upwards.
	 */
	public static Point3d pick(Component panel, int x, int y, double z)
	{
		return new Point3d((x - panel.getWidth() / 2.0) / PIXELS_PER_UNIT, (panel.getHeight() / 2.0 - y) / PIXELS_PER_UNIT, z);
	}
}
