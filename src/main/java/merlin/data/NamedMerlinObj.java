package merlin.data;

import java.util.Set;

import thunderheadeng.util.Sets;

/**
 * Model object with a name.
 */
public abstract class NamedMerlinObj extends AMerlinObj
{
	static final long serialVersionUID = 1L;

	public static final Object NAME = "NamedMerlinObj.NAME";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME);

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

	/** Only the name unless a subclass has more properties. */
	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object propID, T val)
	{
		if (propID == NAME)
			setName((String) val);
	}

	@Override
	public Object getProperty(Object propID)
	{
		return propID == NAME ? getName() : NOT_SUPPORTED;
	}

	/** Undo of the restorable subclasses that hold only their name: takes the snapshot's name. */
	public void restoreFrom(Object snapshot)
	{
		if (getClass().isInstance(snapshot))
			setName(((NamedMerlinObj) snapshot).getName());
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
