// Replacement for the maker's geometry library type TransformUtil: written from its callers.
package thunderheadeng.geometry.objs.transform;

import thunderheadeng.geometry.Util;

/** Transform factories. */
public class TransformUtil
{
	public static final TransformInfo IDENTITY_INFO = new TransformInfo(Util.translateMat(0, 0, 0));

	public static ITransform translate(double x, double y, double z)
	{
		TransformInfo info = new TransformInfo(Util.translateMat(x, y, z));
		return () -> info;
	}
}
