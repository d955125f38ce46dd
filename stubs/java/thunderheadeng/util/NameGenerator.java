// Replacement for the maker's utility library type NameGenerator: written from its callers.
package thunderheadeng.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Makes names unique among the registered ones: prefix + base, then with "_2", "_3", ... added.
 */
public class NameGenerator
{
	private final String d_prefix;
	private final Set<String> d_names = new HashSet<>();

	public NameGenerator(String prefix)
	{
		d_prefix = prefix == null ? "" : prefix;
	}

	public String generateValidName(String base)
	{
		String name = d_prefix + (base == null ? "" : base);
		if (!d_names.contains(name))
			return name;
		for (int i = 2;; i++)
			if (!d_names.contains(name + "_" + i))
				return name + "_" + i;
	}

	public void registerName(String name)
	{
		d_names.add(name);
	}
}
