// Replacement for the maker's utility library type Urn: written from its callers.
package thunderheadeng.util.stat;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * A discrete distribution: each draw picks a value with probability weight / total weight
 * (without a Random, the dominant value).
 * Values are compared by equals (equal values share one summed weight); urns are equal when
 * their weights are.
 */
public class Urn<T> implements IUrn<T>
{
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<T, Double> d_weights = new LinkedHashMap<>();

	/** One value with weight 1. */
	public Urn(T val)
	{
		d_weights.put(val, 1.0);
	}

	Urn(Map<T, Double> weights)
	{
		weights.forEach((v, w) -> d_weights.merge(v, w, Double::sum));
	}

	@Override
	public Map<T, Double> getWeights()
	{
		return Collections.unmodifiableMap(d_weights);
	}

	@Override
	public void getUnique(Collection<? super T> out)
	{
		out.addAll(d_weights.keySet());
	}

	@Override
	public T getValue(Random r)
	{
		if (r == null)
			return UrnUtil.getDominant(this);
		double total = 0;
		for (double w : d_weights.values())
			total += w;
		double x = r.nextDouble() * total;
		T last = null;
		for (Map.Entry<T, Double> e : d_weights.entrySet())
		{
			if (e.getValue() <= 0)
				continue;
			last = e.getKey();
			x -= e.getValue();
			if (x < 0)
				break;
		}
		return last;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Urn && d_weights.equals(((Urn<?>) o).d_weights);
	}

	@Override
	public int hashCode()
	{
		return d_weights.hashCode();
	}

	@Override
	public String toString()
	{
		return d_weights.toString();
	}
}
