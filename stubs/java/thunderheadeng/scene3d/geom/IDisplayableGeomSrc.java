// Stand-in for the maker's 3D-renderer type IDisplayableGeomSrc (the renderer can't be had).
package thunderheadeng.scene3d.geom;

/**
 * An object the 3D view can show.
 */
public interface IDisplayableGeomSrc
{
	DisplayGeom getDisplayGeom(IDisplayProps props);
}
