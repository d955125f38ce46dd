// Replacement for the maker's geometry library type IPrimitive: written from its callers.
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/** A single face, curve or point. */
public interface IPrimitive extends IGeom
{
	@Override
	default void find(ITest<AABox> test, IResult<? super IPrimitive> results)
	{
		Containment c = test.test(getBoundingBox(new AABox()));
		if (c != Containment.OUTSIDE)
		{
			results.mark(this, c);
		}
	}

	@Override
	default void getAll(IResult<? super IPrimitive> results)
	{
		results.mark(this, Containment.INSIDE);
	}
}
