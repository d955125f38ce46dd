// Stand-in for the maker's 3D-renderer type UniformProps (the renderer can't be had): a data
// holder.
package thunderheadeng.scene3d.geom;

/**
 * The same properties for every primitive.
 */
public class UniformProps implements IDisplayProps
{
	public final IPrimProps props;

	public UniformProps(IPrimProps props)
	{
		this.props = props;
	}

	@Override
	public IPrimProps get(int primIndex)
	{
		return props;
	}
}
