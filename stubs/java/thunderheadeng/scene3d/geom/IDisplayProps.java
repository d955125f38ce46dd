// Stand-in for the maker's 3D-renderer type IDisplayProps (the renderer can't be had): a data
// holder.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

/**
 * Display properties of the primitives of a geometry, by primitive index.
 */
public interface IDisplayProps extends Serializable
{
	IPrimProps get(int primIndex);
}
