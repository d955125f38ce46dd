// Replacement for the maker's Swing widget library type ValueField: written from its callers.
package thunderheadeng.gui;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JTextField;

/**
 * A text field holding one value: format turns a value into text, parse reads the text back
 * (throwing on bad text), and the filter rejects values out of range. Text left as set by setValue
 * gives back the value set, so a change of display unit loses nothing.
 */
@SuppressWarnings("serial")
public class ValueField<T> extends JTextField implements Modifiable
{
	private final Function<? super T, String> d_format;
	private final Function<String, ? extends T> d_parse;
	private Predicate<? super T> d_filter;
	private T d_value;
	private String d_text = "";
	private boolean d_modified;

	public ValueField(Function<? super T, String> format, Function<String, ? extends T> parse)
	{
		super(8);
		d_format = format;
		d_parse = parse;
		getDocument().addDocumentListener(new Comm(this));
	}

	public void setFilter(Predicate<? super T> filter)
	{
		d_filter = filter;
	}

	public void setValue(T value)
	{
		d_value = value;
		d_text = value == null ? "" : d_format.apply(value);
		if (!d_text.equals(getText()))
			setText(d_text);
	}

	/** The value entered, or null when the text is not a valid value in range. */
	public T getValue()
	{
		String s = getText().trim();
		if (s.equals(d_text.trim()))
			return d_value;
		try
		{
			T v = d_parse.apply(s);
			return v != null && (d_filter == null || d_filter.test(v)) ? v : null;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/** False for text that is not a valid value in range; reported when showErr, focused when focus. */
	public boolean validateData(boolean showErr, boolean focus)
	{
		if (getText().trim().equals(d_text.trim()) || getValue() != null)
			return true;
		if (showErr)
			guiDialog.showInvalidEntryMessage(this, String.format("\"%s\" is not a valid entry.%s", getText().trim(),
				d_filter == null ? "" : " The value must be " + d_filter + "."));
		if (focus)
		{
			requestFocusInWindow();
			selectAll();
		}
		return false;
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}
}
