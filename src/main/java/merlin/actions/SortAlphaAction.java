package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: sorts the members of the selected groups by name (groups first), as one undo step.
 * Also holds the reordering Sort by Floor shares.
 */
public class SortAlphaAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new SortAlphaAction(), Intl.intl("Sort &Alphabetically,-,Sort the group's members by name"));

	private SortAlphaAction()
	{
		SelectionObserver.add(this, Composite.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(MerlinApp.getApp().getData().selection.getSelected(Composite.class).stream().anyMatch(c -> c.getMembers().size() > 1));
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		sort(data, Intl.intl("Sort Alphabetically"), data.selection.getSelected(Composite.class), Comparator.comparing((ICompElement o) -> !(o instanceof Composite))
						.thenComparing(o -> String.valueOf(o.getProperty(NamedMerlinObj.NAME)), String.CASE_INSENSITIVE_ORDER));
	}

	/** Puts the members of each group in the order (stable), as one undo step; the selection is kept. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void sort(MerlinData data, String undoName, Collection<Composite> groups, Comparator<ICompElement> order)
	{
		List<Object> sel = new ArrayList<>(data.selection.getSelected(Object.class));
		EnableAction.edit(data, undoName, groups, () -> {
			for (Composite<?> c : groups)
			{
				List<ICompElement> members = new ArrayList<>(c.getMembers());
				members.sort(order);
				c.pauseUpdates();
				c.clear();
				c.addAll(members);
				c.resumeUpdates();
			}
			data.selection.set(sel);
		});
	}
}
