// Replacement for the maker's utility library type theUtil: written from its callers.
package thunderheadeng.util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Static helpers: comparisons within a tolerance, collection filters and maps, colours.
 */
public class theUtil
{
	private static final Random s_rand = new Random();

	/** Null-safe equals. */
	public static boolean equal(Object a, Object b)
	{
		return Objects.equals(a, b);
	}

	public static boolean eq(double a, double b, double tol)
	{
		return Math.abs(a - b) <= tol;
	}

	public static boolean lt(double a, double b, double tol)
	{
		return a < b - tol;
	}

	public static boolean gt(double a, double b, double tol)
	{
		return a > b + tol;
	}

	public static boolean le(double a, double b, double tol)
	{
		return a <= b + tol;
	}

	public static boolean ge(double a, double b, double tol)
	{
		return a >= b - tol;
	}

	public static boolean eq0(double a, double tol)
	{
		return Math.abs(a) <= tol;
	}

	public static boolean le0(double a, double tol)
	{
		return a <= tol;
	}

	public static boolean ge0(double a, double tol)
	{
		return a >= -tol;
	}

	public static boolean gt0(double a, double tol)
	{
		return a > tol;
	}

	/** 0 when a and b are within tol of each other, else the sign of a - b. */
	public static int compare(double a, double b, double tol)
	{
		return eq(a, b, tol) ? 0 : (a < b ? -1 : 1);
	}

	/** The members of c that are instances of cls, in order. */
	public static <X> Collection<X> filter(Collection<?> c, Class<X> cls)
	{
		List<X> ans = new ArrayList<>();
		for (Object o : c)
			if (cls.isInstance(o))
				ans.add(cls.cast(o));
		return ans;
	}

	/** The members of c that pass the predicate, in order. */
	public static <T> Collection<T> filter(Collection<? extends T> c, Predicate<? super T> p)
	{
		List<T> ans = new ArrayList<>();
		for (T o : c)
			if (p.test(o))
				ans.add(o);
		return ans;
	}

	public static <A, B> List<B> map(Collection<A> c, Function<? super A, ? extends B> f)
	{
		List<B> ans = new ArrayList<>(c.size());
		for (A a : c)
			ans.add(f.apply(a));
		return ans;
	}

	/** The list as an array of its static element type (the empty varargs array carries it). */
	@SafeVarargs
	public static <T> T[] toArray(List<T> list, T... type)
	{
		return list.toArray(type);
	}

	/** A random, fairly saturated colour. */
	public static Color newRandomColor()
	{
		synchronized (s_rand)
		{
			return Color.getHSBColor(s_rand.nextFloat(), 0.4f + 0.5f * s_rand.nextFloat(), 0.6f + 0.4f * s_rand.nextFloat());
		}
	}

	/** Colour component byte (0..255 unsigned) to 0..1. */
	public static float toCCf(byte b)
	{
		return (b & 0xff) / 255f;
	}

	/** Colour component 0..1 to a byte (0..255 unsigned), clamped. */
	public static byte toCCb(float f)
	{
		return (byte) Math.round(Math.max(0f, Math.min(1f, f)) * 255f);
	}
}
