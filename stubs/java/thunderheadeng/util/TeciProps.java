// Replacement for the maker's utility library type TeciProps: written from its callers.
package thunderheadeng.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Preferences: a java.util.Properties (text keys and values, loaded from and stored to files)
 * with typed access through Props. A typed value is kept as text and converted back by the
 * class of the Prop (TypedProp.type, else the class of its default). An unset key falls back to
 * the defaults set, then to the Prop's default.
 */
public class TeciProps extends java.util.Properties implements IPropertySet
{
	private static final long serialVersionUID = 1L;

	public TeciProps()
	{
	}

	public TeciProps(TeciProps defaults)
	{
		super(defaults);
	}

	@Override
	public <T> T get(Prop<T> key)
	{
		String s = getProperty(key.key);
		return s == null ? key.defVal : parse(key, s);
	}

	@Override
	public <T> void set(Prop<T> key, T value)
	{
		if (value == null)
			super.remove(key.key);
		else
			setProperty(key.key, value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
	}

	@Override
	public <T> void remove(Prop<T> key)
	{
		super.remove(key.key);
	}

	/** True when the key is set here or in the defaults. */
	@Override
	public <T> boolean isDefined(Prop<T> key)
	{
		return getProperty(key.key) != null;
	}

	public boolean getBoolean(Prop<Boolean> key)
	{
		Boolean b = get(key);
		return b != null && b;
	}

	public double getDouble(Prop<? extends Number> key)
	{
		Number n = get(key);
		return n == null ? 0 : n.doubleValue();
	}

	public long getLong(Prop<? extends Number> key)
	{
		Number n = get(key);
		return n == null ? 0 : n.longValue();
	}

	public String getString(Prop<?> key)
	{
		String s = getProperty(key.key);
		return s != null ? s : key.defVal == null ? null : key.defVal.toString();
	}

	public void load(File file) throws IOException
	{
		try (InputStream in = new FileInputStream(file))
		{
			load(in);
		}
	}

	/** Writes this set's own entries (not the defaults) to the file. */
	public void save(File file) throws IOException
	{
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			store(out, null);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> T parse(Prop<T> key, String s)
	{
		Class<?> c = key instanceof TypedProp ? ((TypedProp<T>) key).type : key.defVal != null ? key.defVal.getClass() : String.class;
		try
		{
			if (c == String.class)
				return (T) s;
			if (c == Boolean.class)
				return (T) Boolean.valueOf(s.trim());
			if (c == Integer.class)
				return (T) Integer.valueOf(s.trim());
			if (c == Long.class)
				return (T) Long.valueOf(s.trim());
			if (c == Double.class)
				return (T) Double.valueOf(s.trim());
			if (c == Float.class)
				return (T) Float.valueOf(s.trim());
			if (c.isEnum())
				return (T) Enum.valueOf((Class<Enum>) c, s.trim());
		}
		catch (IllegalArgumentException e)
		{
			// an unreadable stored value gives the default
			return key.defVal;
		}
		throw new IllegalArgumentException("Cannot read a " + c.getName() + " preference from text: " + key.key);
	}
}
