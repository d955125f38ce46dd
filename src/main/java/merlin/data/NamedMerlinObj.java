package merlin.data;

/**
 * Model object with a name.
 */
public abstract class NamedMerlinObj extends AMerlinObj
{
	static final long serialVersionUID = 1L;

	public static final Object NAME = "NamedMerlinObj.NAME";

	private String d_name;
	private boolean d_hidden;

	public NamedMerlinObj(String name)
	{
		d_name = name;
	}

	public String getName()
	{
		return d_name;
	}

	public void setName(String name)
	{
		if (d_name == null ? name == null : d_name.equals(name))
			return;
		d_name = name;
		changedEvt(NAME);
	}

	/** Shown in the views unless hidden (Edit &gt; Hide). */
	@Override
	public boolean isVisible()
	{
		return !d_hidden;
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible != d_hidden)
			return;
		d_hidden = !visible;
		changedEvt(MerlinData.VISIBILITY);
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
