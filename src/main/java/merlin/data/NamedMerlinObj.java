package merlin.data;

/**
 * Model object with a name.
 */
public abstract class NamedMerlinObj extends AMerlinObj
{
	static final long serialVersionUID = 1L;

	public static final Object NAME = "NamedMerlinObj.NAME";

	private String d_name;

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

	@Override
	public String toString()
	{
		return getName();
	}
}
