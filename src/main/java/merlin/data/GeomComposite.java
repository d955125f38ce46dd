/*
 * Extends the composite with a visibility flag that is exposed as a generic property and restored
 * on undo. The plain form accepts any ICompElement and makes plain sub-groups, while subclasses
 * can narrow the filter.
 */
package merlin.data;

import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;

/**
 * Composite shown in the scene: adds a visibility flag to the composite's properties. A plain one accepts any
 * element and makes plain sub-groups.
 */
public class GeomComposite<T extends ICompElement> extends Composite<T>
{
	static final long serialVersionUID = 1L;

	public static final Set<Object> PROP_TYPES = Sets.appendLHS(Composite.PROP_TYPES, MerlinData.VISIBILITY);


	private static final Predicate<ICompElement> ANY = new TypeFilter(ICompElement.class);

	public GeomComposite(String name)
	{
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return ANY;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new GeomComposite<>(name);
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES;
	}

	@Override
	public <V> void setProperty(Object propID, V val)
	{
		// The value must be a non-null Boolean, because it is unboxed for setVisible.
		if (propID == MerlinData.VISIBILITY)
			setVisible((Boolean) val);
		else
			super.setProperty(propID, val);
	}

	@Override
	public Object getProperty(Object propID)
	{
		if (propID == MerlinData.VISIBILITY)
			return isVisible();
		return super.getProperty(propID);
	}

	@Override
	public void restoreFrom(Object snapshot)
	{
		// Name and members come back first through Composite.restoreFrom; visibility is set only
		// after that call has resumed updates, so it is not part of that batch.
		super.restoreFrom(snapshot);
		if (snapshot instanceof GeomComposite)
			setVisible(((GeomComposite<?>) snapshot).isVisible());
	}
}
