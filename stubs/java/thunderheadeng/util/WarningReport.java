// Replacement for the maker's utility library type WarningReport: written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the warnings of one operation, grouped for display by type with the types'
 * descriptions. Only warnings of the given class whose type is at least minType are kept.
 */
public class WarningReport implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Class<?> d_warningClass;
	private final int[] d_types;
	private final String[] d_descriptions;
	private final int d_minType;
	private final List<Warning> d_warnings = new ArrayList<>();

	public WarningReport(Class<?> warningClass, int[] types, String[] descriptions, int minType)
	{
		d_warningClass = warningClass;
		d_types = types.clone();
		d_descriptions = descriptions.clone();
		d_minType = minType;
	}

	public synchronized void add(Warning w)
	{
		if (d_warningClass.isInstance(w) && w.type >= d_minType)
			d_warnings.add(w);
	}

	public void add(int type, String message)
	{
		add(new Warning(type, message));
	}

	public synchronized boolean isEmpty()
	{
		return d_warnings.isEmpty();
	}

	public synchronized List<Warning> getWarnings()
	{
		return new ArrayList<>(d_warnings);
	}

	/** The report as text: each type's description followed by its warnings. */
	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < d_types.length; i++)
		{
			boolean first = true;
			for (Warning w : d_warnings)
				if (w.type == d_types[i])
				{
					if (first)
						sb.append(d_descriptions[i]).append(":\n");
					first = false;
					sb.append("  ").append(w.message).append('\n');
				}
		}
		return sb.toString();
	}
}
