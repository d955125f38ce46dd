// Stand-in for the maker's 3D-renderer type DefaultFilter (the renderer can't be had).
package thunderheadeng.scene3d.picking;

/**
 * Accepts the primitives of one kind.
 */
public class DefaultFilter implements IIsectFilter
{
	private final GeomType d_type;

	public DefaultFilter(GeomType type)
	{
		d_type = type;
	}

	@Override
	public boolean accept(GeomType type)
	{
		return type == d_type;
	}
}
