// Stand-in for the maker's 3D-renderer type IPrimProps (the renderer can't be had): a data holder.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

/**
 * Display properties of one primitive (a face or an edge).
 */
public interface IPrimProps extends Serializable
{
	/** Stipple pattern of a solid line. */
	int DEF_STIPPLE = 0xFFFF;

	/** A face: its colour, the material it was imported with (or null) and flags. */
	final class Face implements IPrimProps
	{
		public final Color color;
		public final Object material;
		public final int flags;

		public Face(Color color, Object material, int flags)
		{
			this.color = color;
			this.material = material;
			this.flags = flags;
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof Face))
				return false;
			Face f = (Face) o;
			return Objects.equals(color, f.color) && Objects.equals(material, f.material) && flags == f.flags;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(color, material, flags);
		}
	}

	/** An edge: colour, line width, stipple pattern and flags. */
	final class Edge implements IPrimProps
	{
		public final Color color;
		public final double width;
		public final int stipple;
		public final int flags;

		public Edge(Color color, double width, int stipple, int flags)
		{
			this.color = color;
			this.width = width;
			this.stipple = stipple;
			this.flags = flags;
		}
	}
}
