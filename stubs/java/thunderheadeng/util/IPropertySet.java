// Replacement for the maker's utility library type IPropertySet: written from its callers.
package thunderheadeng.util;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import thunderheadeng.util.stat.IDistributedVal;

/**
 * A set of typed properties. Getting an undefined property gives its default.
 */
public interface IPropertySet
{
	<T> T get(Prop<T> key);

	<T> void set(Prop<T> key, T value);

	<T> void remove(Prop<T> key);

	<T> boolean isDefined(Prop<T> key);

	/** Stores the value, or removes the property when the value equals its default. */
	default <T> void setIfNotDefault(Prop<T> key, T value)
	{
		if (Objects.equals(value, key.defVal))
			remove(key);
		else
			set(key, value);
	}

	/** The values of the public static Prop fields declared by the class, in declaration order. */
	static List<Prop<?>> getAllDeclaredPublicStaticProps(Class<?> cls)
	{
		List<Prop<?>> ans = new ArrayList<>();
		for (Field f : cls.getDeclaredFields())
		{
			int m = f.getModifiers();
			if (Modifier.isPublic(m) && Modifier.isStatic(m) && Prop.class.isAssignableFrom(f.getType()))
			{
				try
				{
					Object v = f.get(null);
					if (v != null)
						ans.add((Prop<?>) v);
				}
				catch (IllegalAccessException e)
				{
					throw new IllegalStateException(e);
				}
			}
		}
		return ans;
	}

	/**
	 * A property key with its default value. Keys are compared by identity; a key written to a
	 * stream reads back as the same constant of the class that declared it.
	 */
	class Prop<T> implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final String key;
		public final T defVal;
		private final Class<?> d_owner;

		public Prop(String key, T defVal)
		{
			this.key = key;
			this.defVal = defVal;
			d_owner = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
					.walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass).filter(c -> !Prop.class.isAssignableFrom(c)).findFirst().orElse(null));
		}

		public Prop(int id, T defVal)
		{
			this(Integer.toString(id), defVal);
		}

		/** True when the property holds a distribution, so a value is drawn from it. */
		public boolean isDistributed()
		{
			return defVal instanceof IDistributedVal;
		}

		@Override
		public String toString()
		{
			return key;
		}

		protected Object writeReplace()
		{
			return new Ref(d_owner, key);
		}
	}

	/** The stream form of a Prop: its declaring class and key. */
	final class Ref implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private final Class<?> d_owner;
		private final String d_key;

		private Ref(Class<?> owner, String key)
		{
			d_owner = owner;
			d_key = key;
		}

		private Object readResolve() throws ObjectStreamException
		{
			if (d_owner != null)
				for (Field f : d_owner.getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && Prop.class.isAssignableFrom(f.getType()))
					{
						try
						{
							f.setAccessible(true);
							Prop<?> p = (Prop<?>) f.get(null);
							if (p != null && p.key.equals(d_key))
								return p;
						}
						catch (ReflectiveOperationException | RuntimeException e)
						{
							// not readable: try the other fields
						}
					}
			throw new InvalidObjectException("No property " + d_key + " in " + d_owner);
		}
	}
}
