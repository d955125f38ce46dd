// Replacement for the maker's utility library type Property: written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * The value of a property over a selection: one uniform value, or mixed.
 */
public class Property<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final Property<?> MIXED = new Property<>(null, false);

	private final T d_val;
	private final boolean d_uniform;

	private Property(T val, boolean uniform)
	{
		d_val = val;
		d_uniform = uniform;
	}

	public static <T> Property<T> of(T val)
	{
		return new Property<>(val, true);
	}

	@SuppressWarnings("unchecked")
	public static <T> Property<T> mixed()
	{
		return (Property<T>) MIXED;
	}

	public boolean isUniform()
	{
		return d_uniform;
	}

	/** The uniform value; null when mixed. */
	public T get()
	{
		return d_val;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Property && d_uniform == ((Property<?>) o).d_uniform && Objects.equals(d_val, ((Property<?>) o).d_val);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_val, d_uniform);
	}
}
