package merlin;

import merlin.data.Composite;

/**
 * Gives the {@link EntryPoint} of a type of model object.
 */
public class EntryPointFactory
{
	/** Objects held in a composite: deleting removes them from their parent (which updates selection and indexes). */
	private static final EntryPoint COMP_ELEMENT = (md, obj) -> {
		Object parent = md.hierarchy.getParent(obj);
		if (parent instanceof Composite)
			((Composite<?>) parent).remove(obj);
	};

	public static EntryPoint get(Class<?> type)
	{
		return COMP_ELEMENT;
	}
}
