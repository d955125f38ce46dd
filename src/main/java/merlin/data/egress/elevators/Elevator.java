package merlin.data.egress.elevators;

import java.util.Set;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.Sets;

/**
 * An elevator of the model (listed in the model's elevators group).
 */
public class Elevator extends NamedMerlinObj implements ICompElement, IRestorable
{
	static final long serialVersionUID = 1L;

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME);

	public Elevator(String name)
	{
		super(name);
	}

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

	@Override
	public Object getRestoreObj()
	{
		return clone();
	}

	@Override
	public void restoreFrom(Object snapshot)
	{
		if (snapshot instanceof Elevator)
			setName(((Elevator) snapshot).getName());
	}
}
