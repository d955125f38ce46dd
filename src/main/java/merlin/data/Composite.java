package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.Sets;

/**
 * Named, ordered group of model elements. Members may be sub-composites; which elements are accepted is
 * said by {@link #getFilter()}.
 */
public abstract class Composite<T extends ICompElement> extends NamedMerlinObj implements ICompElement, IRestorable
{
	static final long serialVersionUID = 1L;

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME);

	private ArrayList<T> d_members = new ArrayList<>();

	public Composite(String name)
	{
		super(name);
	}

	/** Says which elements may be members. */
	public abstract Predicate<ICompElement> getFilter();

	/** A new empty sub-group, or null when groups are not supported. */
	public Composite<?> newGroup(String name)
	{
		return null;
	}

	public String getNewGroupName()
	{
		return "Group";
	}

	@Override
	public void setDomain(MerlinData domain)
	{
		super.setDomain(domain);
		for (T m : d_members)
			attach(m, domain);
	}

	private void attach(ICompElement child, MerlinData domain)
	{
		if (child instanceof AMerlinObj)
			((AMerlinObj) child).setDomain(domain);
		if (domain != null)
			domain.hierarchy.setParent(child, this);
	}

	private void detach(ICompElement child)
	{
		MerlinData md = (MerlinData) getDomain();
		if (md != null)
			md.hierarchy.setParent(child, null);
		if (child instanceof AMerlinObj)
			((AMerlinObj) child).setDomain(null);
	}

	public void add(ICompElement child)
	{
		add(d_members.size(), child);
	}

	/** Inserts the element at index; elements the filter refuses are ignored. */
	@SuppressWarnings("unchecked")
	public void add(int index, ICompElement child)
	{
		if (!getFilter().test(child))
			return;
		d_members.add(index, (T) child);
		MerlinData md = (MerlinData) getDomain();
		attach(child, md);
		if (md != null)
			announce(md, this, child, true);
	}

	/** Reports the child, and the members of a composite child throughout, as added or removed. */
	private static void announce(MerlinData md, Composite<?> parent, Object child, boolean added)
	{
		if (added)
			md.getEvents().added(parent, child);
		else
			md.getEvents().removed(parent, child);
		if (child instanceof Composite)
			for (Object m : ((Composite<?>) child).getMembers())
				announce(md, (Composite<?>) child, m, added);
	}

	public void addAll(Collection<? extends ICompElement> children)
	{
		for (ICompElement c : children)
			add(c);
	}

	public boolean remove(Object child)
	{
		int ix = indexOf(child);
		if (ix < 0)
			return false;
		d_members.remove(ix);
		detach((ICompElement) child);
		MerlinData md = (MerlinData) getDomain();
		if (md != null)
			announce(md, this, child, false);
		return true;
	}

	public void clear()
	{
		for (Object m : new ArrayList<>(d_members))
			remove(m);
	}

	/** Removes the empty sub-composites, depth first. */
	public void prune()
	{
		for (T m : new ArrayList<>(d_members))
			if (m instanceof Composite)
			{
				((Composite<?>) m).prune();
				if (((Composite<?>) m).isEmpty())
					remove(m);
			}
	}

	public boolean isEmpty()
	{
		return d_members.isEmpty();
	}

	/** Index of the member by identity, or -1. */
	public int indexOf(Object child)
	{
		for (int i = 0; i < d_members.size(); i++)
			if (d_members.get(i) == child)
				return i;
		return -1;
	}

	/** The direct members in order (read only). */
	public Collection<T> getMembers()
	{
		return Collections.unmodifiableList(d_members);
	}

	/** The direct members of the given type. */
	public <X> Collection<X> getMembers(Class<X> type)
	{
		List<X> ans = new ArrayList<>();
		for (T m : d_members)
			if (type.isInstance(m))
				ans.add(type.cast(m));
		return ans;
	}

	/** Every descendant of the given type, sub-composites included. */
	public <X> Collection<X> getDeepMembers(Class<X> type)
	{
		return flatten(type, x -> true);
	}

	public <X> Collection<X> flatten(Class<X> type)
	{
		return flatten(type, x -> true);
	}

	/** Every descendant of the given type that passes the filter, depth first in member order. */
	public <X> Collection<X> flatten(Class<X> type, Predicate<? super X> filter)
	{
		List<X> ans = new ArrayList<>();
		flatten(type, filter, ans);
		return ans;
	}

	private <X> void flatten(Class<X> type, Predicate<? super X> filter, List<X> ans)
	{
		for (T m : d_members)
		{
			if (type.isInstance(m) && filter.test(type.cast(m)))
				ans.add(type.cast(m));
			if (m instanceof Composite)
				((Composite<?>) m).flatten(type, filter, ans);
		}
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES;
	}

	@Override
	public <V> void setProperty(Object propID, V val)
	{
		if (propID == NAME)
			setName((String) val);
	}

	@Override
	public Object getProperty(Object propID)
	{
		if (propID == NAME)
			return getName();
		return NOT_SUPPORTED;
	}

	/** A copy with its own member list (the members themselves are shared). */
	@SuppressWarnings("unchecked")
	@Override
	public Object clone()
	{
		Composite<T> c = (Composite<T>) super.clone();
		c.d_members = new ArrayList<>(d_members);
		return c;
	}

	/** Puts back the snapshot's name and members, with add/remove events for the differences. */
	@SuppressWarnings("unchecked")
	@Override
	public void restoreFrom(Object snapshot)
	{
		if (!(snapshot instanceof Composite))
			return;
		Composite<?> s = (Composite<?>) snapshot;
		pauseUpdates();
		setName(s.getName());
		for (T m : new ArrayList<>(d_members))
			if (s.indexOf(m) < 0)
				remove(m);
		for (ICompElement m : s.d_members)
			if (indexOf(m) < 0)
				add(d_members.size(), m);
		d_members.clear();
		d_members.addAll((Collection<? extends T>) s.d_members);
		resumeUpdates();
	}
}
