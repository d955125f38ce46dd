package merlin.data;

import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;

/**
 * A movement group template: how occupants are grouped to move together (a library object of the model).
 */
public class OccGroupTypeObj extends NamedMerlinObj implements ICompElement, IRestorable
{
	static final long serialVersionUID = 1L;

	public static final Object PROP_NAME = NAME;
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(PROP_NAME);

	public OccGroupTypeObj()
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
		if (snapshot instanceof OccGroupTypeObj)
			setName(((OccGroupTypeObj) snapshot).getName());
	}

	/**
	 * Group of movement group templates.
	 */
	public static class OccGroupTypeComp extends Composite<OccGroupTypeObj>
	{
		static final long serialVersionUID = 1L;

		private static final Predicate<ICompElement> FILTER = new TypeFilter(OccGroupTypeObj.class, OccGroupTypeComp.class);

		public OccGroupTypeComp(String name)
		{
			super(name);
		}

		@Override
		public Predicate<ICompElement> getFilter()
		{
			return FILTER;
		}

		@Override
		public Composite<?> newGroup(String name)
		{
			return new OccGroupTypeComp(name);
		}
	}
}
