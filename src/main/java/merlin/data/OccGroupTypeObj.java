package merlin.data;

import java.util.function.Predicate;

import thunderheadeng.util.TypeFilter;

/**
 * A movement group template: how occupants are grouped to move together (a library object of the model).
 */
public class OccGroupTypeObj extends NamedMerlinObj implements ICompElement, IRestorable
{
	static final long serialVersionUID = 1L;

	public static final Object PROP_NAME = NAME;

	public OccGroupTypeObj()
	{
		super("");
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
