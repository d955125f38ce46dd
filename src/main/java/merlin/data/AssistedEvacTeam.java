package merlin.data;

import java.util.Set;

import thunderheadeng.util.Sets;

/**
 * A team of occupants that assists others to evacuate (a library object of the model).
 */
public class AssistedEvacTeam extends NamedMerlinObj implements ICompElement, IRestorable
{
	static final long serialVersionUID = 1L;

	public static final Object PROP_NAME = NAME;
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(PROP_NAME);

	public AssistedEvacTeam()
	{
		super("");
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object propID, T val)
	{
		if (propID == PROP_NAME)
			setName((String) val);
	}

	@Override
	public Object getProperty(Object propID)
	{
		return propID == PROP_NAME ? getName() : NOT_SUPPORTED;
	}

	@Override
	public Object getRestoreObj()
	{
		return clone();
	}

	@Override
	public void restoreFrom(Object snapshot)
	{
		if (snapshot instanceof AssistedEvacTeam)
			setName(((AssistedEvacTeam) snapshot).getName());
	}
}
