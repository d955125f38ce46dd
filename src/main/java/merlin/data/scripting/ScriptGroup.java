/*
 * Composite of ScriptObj elements whose getFilter returns a type filter that accepts only
 * ScriptObj instances.
 */
package merlin.data.scripting;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

public class ScriptGroup extends Composite<ScriptObj>
{
	static final long serialVersionUID = 1L;

	private final Predicate<ICompElement> FILTER = new TypeFilter(ScriptObj.class);

	public ScriptGroup(final String name)
	{
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return FILTER;
	}
}
