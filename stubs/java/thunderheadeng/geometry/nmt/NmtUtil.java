// Replacement for the maker's non-manifold topology type NmtUtil: written from its callers.
package thunderheadeng.geometry.nmt;

import java.util.Arrays;

/** Group-set helpers. Group arrays are never changed in place: a change makes a new array. */
public class NmtUtil
{
	/** Whether the two arrays hold the same set of groups, in any order. */
	public static boolean equal(int[] a, int[] b)
	{
		return union(a, b).length == a.length && union(b, a).length == b.length;
	}

	static boolean has(int[] a, int g)
	{
		for (int x : a)
		{
			if (x == g)
				return true;
		}
		return false;
	}

	/** a followed by the members of b not in a; a itself when nothing is added. */
	static int[] union(int[] a, int[] b)
	{
		int[] out = a;
		for (int g : b)
		{
			if (!has(out, g))
			{
				out = Arrays.copyOf(out, out.length + 1);
				out[out.length - 1] = g;
			}
		}
		return out;
	}

	static int[] remove(int[] a, int[] gs)
	{
		return Arrays.stream(a).filter(g -> !has(gs, g)).toArray();
	}
}
