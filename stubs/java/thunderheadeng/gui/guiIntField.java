// Replacement for the maker's Swing widget library type guiIntField: written from its callers.
package thunderheadeng.gui;

import thunderheadeng.util.IntVR;

/** A field for a whole number within a range (null range: any whole number). */
@SuppressWarnings("serial")
public class guiIntField extends ValueField<Integer>
{
	public guiIntField(IntVR range)
	{
		super(String::valueOf, s -> Integer.valueOf(s.trim()));
		setFilter(range);
	}
}
