/*
 * setValue and saveValue both fall back to the value given at construction, and there are no
 * fields to register or lay out.
 */
package merlin.gui.value;

import thunderheadeng.gui.GridBagHelper;

/** An editor with no fields that always holds one value. */
@SuppressWarnings("serial")
public class FixedValEditor<T> extends AValEditor<T>
{
	private final T d_fixed;

	public FixedValEditor(Class<T> type, T value)
	{
		super(type);
		d_fixed = value;
		super.setValue(value);
	}

	@Override
	public void setValue(T value)
	{
		// Any value passed in is replaced by the fixed one, but value listeners are still
		// notified.
		super.setValue(d_fixed);
	}

	@Override
	protected T saveValue()
	{
		return d_fixed;
	}

	@Override
	protected void loadValue(T value)
	{
	}

	@Override
	public void add(GridBagHelper gbl)
	{
	}
}
