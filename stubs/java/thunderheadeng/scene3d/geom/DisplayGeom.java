// Stand-in for the maker's 3D-renderer type DisplayGeom (the renderer can't be had): a data
// holder.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

import thunderheadeng.geometry.objs.node.IGeomNode;
import java.io.Serializable;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * Geometry to display (a node) with the display properties of its primitives.
 */
public class DisplayGeom implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Nothing to display; its node is null. */
	public static final DisplayGeom EMPTY = new DisplayGeom(null, null);

	public final IGeomNode node;
	public final IDisplayProps props;

	public DisplayGeom(IGeomNode node, IDisplayProps props)
	{
		this.node = node;
		this.props = props;
	}

	/** EMPTY reads back as EMPTY. */
	private Object readResolve()
	{
		return node == null ? EMPTY : this;
	}

	/** A copy with the node transformed (EMPTY stays EMPTY). */
	public DisplayGeom transform(TransformInfo t)
	{
		return node == null ? this : new DisplayGeom(node.transform(t), props);
	}
}
