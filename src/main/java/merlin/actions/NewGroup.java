package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Model &gt; New Group and context menu: adds a new empty group to the selected group (from the menu,
 * without a selected group: to the active floor), as one undo step, and selects it.
 */
public class NewGroup extends AMerlinOp implements IEventObserver
{
	public static final UIHook MENU_HOOK = new UIHook(new NewGroup(true), Intl.intl("New &Group,-,Create a new group"));
	public static final UIHook CONTEXT_HOOK = new UIHook(new NewGroup(false), Intl.intl("New &Group,-,Create a new group in the selected group"));

	private final boolean d_menu;

	private NewGroup(boolean menu)
	{
		d_menu = menu;
		SelectionObserver.add(this, Composite.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		Composite<?> c = target(MerlinApp.getApp().getData(), d_menu);
		Composite<?> g = c == null ? null : c.newGroup("");
		setEnabled(g != null && c.getFilter().test(g));
	}

	private static Composite<?> target(MerlinData data, boolean menu)
	{
		if (data.selection.isSingleExclusive(Composite.class))
			return data.selection.getSelected(Composite.class).iterator().next();
		return menu ? data.floors.getActive() : null;
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Composite<?> c = target(data, d_menu);
		if (c != null)
			newGroup(data, c);
	}

	/** Adds a new group named by the parent to parent, selects it and returns it (null: parent holds no groups). */
	public static Composite<?> newGroup(MerlinData data, Composite<?> parent)
	{
		Composite<?> g = parent.newGroup(parent.getNewGroupName());
		if (g == null || !parent.getFilter().test(g))
			return null;
		data.beginWrite();
		try
		{
			Undo.begin(Intl.intl("New Group"));
			try
			{
				AddObject.add(data, parent, parent.getMembers().size(), g);
			}
			finally
			{
				Undo.end(data);
			}
			data.selection.set(g);
		}
		finally
		{
			data.endWrite();
		}
		return g;
	}
}
