// Replacement for the maker's geometry library type IGeomNode: written from its callers.
package thunderheadeng.geometry.objs.node;

import java.util.Collection;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A node of a geometry tree: its own geometry and elements, plus child nodes. */
public interface IGeomNode extends java.io.Serializable
{
	IGeom getLocalGeom();

	Elements getLocalElements();

	Collection<IGeomNode> getChildren();

	/** Primitives of the mask's types in the whole subtree. */
	int getNumPrims(int typeMask);

	/** Grows box by the whole subtree and returns it. */
	AABox getBoundingBox(AABox box);

	/** One node holding all the subtree's geometry, with per-face elements merged in the same order. */
	IGeomNode flatten();

	/** A copy with all geometry transformed. */
	IGeomNode transform(TransformInfo xform);
}
