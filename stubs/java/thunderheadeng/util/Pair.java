// Replacement for the maker's utility library type Pair: written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values; equal by content, so it can key a HashMap.
 */
public class Pair<A, B> implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final A v1;
	public final B v2;

	public Pair(A v1, B v2)
	{
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Pair && Objects.equals(v1, ((Pair<?, ?>) o).v1) && Objects.equals(v2, ((Pair<?, ?>) o).v2);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(v1, v2);
	}

	@Override
	public String toString()
	{
		return "(" + v1 + ", " + v2 + ")";
	}
}
