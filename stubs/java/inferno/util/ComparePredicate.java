// Replacement for the simulator library type ComparePredicate: written from its callers.
package inferno.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** A test of a value against rval: value (type) rval. */
public class ComparePredicate<T extends Comparable<T>> implements Predicate<T>, Serializable
{
	private static final long serialVersionUID = 1L;

	public enum Type
	{
		EQUAL, GEQUAL, GREATER, LEQUAL, LESS
	}

	public final Type type;
	public final T rval;

	public ComparePredicate(Type type, T rval)
	{
		this.type = type;
		this.rval = rval;
	}

	@Override
	public boolean test(T v)
	{
		int c = v.compareTo(rval);
		switch (type)
		{
		case EQUAL:
			return c == 0;
		case GEQUAL:
			return c >= 0;
		case GREATER:
			return c > 0;
		case LEQUAL:
			return c <= 0;
		default:
			return c < 0;
		}
	}
}
