// Replacement for the maker's Swing widget library type guiDoubleField: written from its callers.
package thunderheadeng.gui;

import thunderheadeng.util.DoubleVR;

/** A field for a plain number within a range (null range: any number). */
@SuppressWarnings("serial")
public class guiDoubleField extends ValueField<Double>
{
	public guiDoubleField(DoubleVR range)
	{
		super(ValueFields::format, s -> ValueFields.parse(s, null));
		setFilter(range);
	}
}
