/*
 * Walks composites recursively and reads each imported object's per-primitive display properties.
 * Face properties that carry a material are added to the set.
 */
package merlin.actions.importgeom;

import java.util.Collection;
import java.util.Set;

import merlin.data.Composite;
import merlin.data.ImportedGeom;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Helpers for importers.
 */
public class ImportUtil
{
	/** Adds to out every material the faces of the imported geometry among members (searched through composites) use. */
	public static void getUsedMaterials(Collection<?> members, Set out)
	{
		for (Object o : members)
		{
			if (o instanceof Composite)
				getUsedMaterials(((Composite<?>) o).getMembers(), out);
			else if (o instanceof ImportedGeom)
			{
				ImportedGeom ig = (ImportedGeom) o;
				IDisplayProps props = ig.getDisplayGeom(null).props;
				// With no display properties the count is zero and nothing is read. Otherwise the
				// properties are indexed by primitive over the faces, curves and points.
				int n = props == null ? 0 : ig.getGeom().getNumPrims(IGeom.FACES | IGeom.CURVES | IGeom.POINTS);
				for (int i = 0; i < n; i++)
				{
					IPrimProps p = props.get(i);
					if (p instanceof IPrimProps.Face && ((IPrimProps.Face) p).material != null)
						out.add(((IPrimProps.Face) p).material);
				}
			}
		}
	}
}
