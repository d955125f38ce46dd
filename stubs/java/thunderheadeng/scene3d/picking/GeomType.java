// Stand-in for the maker's 3D-renderer type GeomType (the renderer can't be had).
package thunderheadeng.scene3d.picking;

/**
 * Kinds of pickable primitives.
 */
public enum GeomType
{
	FACE
}
