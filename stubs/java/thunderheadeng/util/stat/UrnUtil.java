// Replacement for the maker's utility library type UrnUtil: written from its callers.
package thunderheadeng.util.stat;

import java.util.Map;

/**
 * Urn helpers.
 */
public class UrnUtil
{
	/** An urn of the values with their weights, in the map's order. */
	public static <T> IUrn<T> newUrn(Map<T, Double> weights)
	{
		return new Urn<>(weights);
	}

	/** The value of highest weight (the first such); null for an empty urn. */
	public static <T> T getDominant(IUrn<T> urn)
	{
		T ans = null;
		double best = Double.NEGATIVE_INFINITY;
		for (Map.Entry<T, Double> e : urn.getWeights().entrySet())
			if (e.getValue() > best)
			{
				best = e.getValue();
				ans = e.getKey();
			}
		return ans;
	}
}
