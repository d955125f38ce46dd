// Replacement for the maker's utility library type TypedProp: written from its callers.
package thunderheadeng.util;

/**
 * A preference key: a Prop that knows the class of its values, so a value read back as text
 * from a preferences file can be converted.
 */
public class TypedProp<T> extends IPropertySet.Prop<T>
{
	private static final long serialVersionUID = 1L;

	public final Class<T> type;

	public TypedProp(String key, Class<T> type, T defVal)
	{
		super(key, defVal);
		this.type = type;
	}

	/** The type is the default's class; with a null default the values are text. */
	@SuppressWarnings("unchecked")
	public TypedProp(String key, T defVal)
	{
		this(key, (Class<T>) (defVal == null ? String.class : defVal.getClass()), defVal);
	}
}
