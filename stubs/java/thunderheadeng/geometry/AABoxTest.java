// Replacement for the maker's geometry library type AABoxTest: written from its callers.
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** A box-overlap search test with a tolerance. */
public class AABoxTest implements ITest<AABox>
{
	public final AABox box;
	public final double tol;

	public AABoxTest(AABox box, double tol)
	{
		this.box = box;
		this.tol = tol;
	}

	@Override
	public Containment test(AABox b)
	{
		return box.test(b, tol);
	}
}
