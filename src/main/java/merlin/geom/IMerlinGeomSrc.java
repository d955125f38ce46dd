package merlin.geom;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/**
 * A model object with editable geometry: the view shows it, and selection/transform tools read
 * its geometry and write the changed geometry back.
 */
public interface IMerlinGeomSrc extends IDisplayableGeomSrc
{
	/** The object's geometry in world space. */
	IGeomNode getGeom();

	/** Takes changed geometry (e.g. moved by a tool) back into the object. */
	void setGeom(IGeomNode geom);
}
