/*
 * A behavior action that ends the occupant's script at any exit; it holds no state, so its setters
 * and restore do nothing.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.Sets;

/**
 * Action sending the occupant to any exit; it ends the behavior.
 */
public class GotoExits extends AMerlinObj implements IBehaviorAction
{
	static final long serialVersionUID = 1L;

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NamedMerlinObj.NAME);

	public GotoExits()
	{
	}

	@Override
	public boolean isTerminal()
	{
		return true;
	}

	@Override
	public String getName()
	{
		return Intl.intl("Goto Any Exit");
	}

	@Override
	public void setName(String name)
	{
	}

	@Override
	public void restoreFrom(Object snapshot)
	{
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object propID, T val)
	{
	}

	@Override
	public Object getProperty(Object propID)
	{
		// Only the name can be read, and it comes from the translated label, so setName never
		// changes it; any other ID gets NOT_SUPPORTED.
		return propID == NamedMerlinObj.NAME ? getName() : NOT_SUPPORTED;
	}
}
