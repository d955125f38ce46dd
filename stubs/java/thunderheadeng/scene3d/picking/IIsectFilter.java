// Stand-in for the maker's 3D-renderer type IIsectFilter (the renderer can't be had).
package thunderheadeng.scene3d.picking;

/**
 * Chooses which kinds of primitives a pick reports.
 */
public interface IIsectFilter
{
	boolean accept(GeomType type);
}
