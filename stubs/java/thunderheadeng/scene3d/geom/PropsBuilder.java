// Stand-in for the maker's 3D-renderer type PropsBuilder (the renderer can't be had): a data
// holder.
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds display properties from runs: each add gives the next count primitives the same props.
 */
public class PropsBuilder
{
	private final List<IPrimProps> d_props = new ArrayList<>();
	private final List<Integer> d_ends = new ArrayList<>();
	private int d_count;

	public void add(UniformProps props, int count)
	{
		d_count += count;
		d_props.add(props.props);
		d_ends.add(d_count);
	}

	/** The runs so far; a primitive past the last run has none (null). */
	public IDisplayProps finalizeProps()
	{
		return new Runs(d_props.toArray(new IPrimProps[0]), d_ends.stream().mapToInt(Integer::intValue).toArray());
	}

	private static class Runs implements IDisplayProps
	{
		private static final long serialVersionUID = 1L;
		private final IPrimProps[] d_props;
		private final int[] d_ends;

		Runs(IPrimProps[] props, int[] ends)
		{
			d_props = props;
			d_ends = ends;
		}

		@Override
		public IPrimProps get(int primIndex)
		{
			for (int r = 0; r < d_ends.length; r++)
				if (primIndex < d_ends[r])
					return d_props[r];
			return null;
		}
	}
}
