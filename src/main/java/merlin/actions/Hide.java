package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Edit &gt; Hide (also context menu): hides the selected objects, and the members of selected groups, in
 * the views. Also holds what Show, Filter Visible and Show All share: the displayed objects and a
 * visibility change made as one undo step.
 */
public class Hide extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new Hide(), Intl.intl("&Hide,ctrl H,Hide the selected objects"));

	private Hide()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(MerlinApp.getApp().getData().selection.flatten(IMerlinObj.class).stream().anyMatch(IMerlinObj::isVisible));
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		setVisible(data, Intl.intl("Hide"), data.selection.flatten(IMerlinObj.class), false);
	}

	/** The objects shown in the views: the scene's groups and everything in them. */
	public static List<IMerlinObj> displayed(MerlinData data)
	{
		List<IMerlinObj> ans = new ArrayList<>();
		for (Composite<?> c : new Composite<?>[] { data.floors, data.sceneGeom, data.agents, data.elevators, data.regions })
		{
			ans.add(c);
			ans.addAll(c.flatten(IMerlinObj.class));
		}
		return ans;
	}

	/** Shows or hides the objects as one undo step. */
	public static void setVisible(MerlinData data, String undoName, Collection<? extends IMerlinObj> objs, boolean visible)
	{
		Map<IMerlinObj, Boolean> vis = new IdentityHashMap<>();
		for (IMerlinObj o : objs)
			vis.put(o, visible);
		setVisible(data, undoName, vis);
	}

	/** Gives each object its visibility, as one undo step; nothing when nothing changes. */
	public static void setVisible(MerlinData data, String undoName, Map<IMerlinObj, Boolean> vis)
	{
		data.beginWrite();
		try
		{
			vis.entrySet().removeIf(e -> e.getKey().isVisible() == e.getValue());
			if (vis.isEmpty())
				return;
			Visibility v = new Visibility(vis.keySet());
			Undo.begin(undoName);
			try
			{
				Undo.insertEntry(data, new Undo.RestoreOp(v, v.getRestoreObj(), false));
				v.restoreFrom(vis);
			}
			finally
			{
				Undo.end(data);
			}
		}
		finally
		{
			data.endWrite();
		}
	}

	/** The visibility of a set of objects, as an undo entry restores it. */
	private static class Visibility implements IRestorable
	{
		private final Collection<IMerlinObj> d_objs;

		Visibility(Collection<IMerlinObj> objs)
		{
			d_objs = new ArrayList<>(objs);
		}

		@Override
		public Object getRestoreObj()
		{
			Map<IMerlinObj, Boolean> ans = new IdentityHashMap<>();
			for (IMerlinObj o : d_objs)
				ans.put(o, o.isVisible());
			return ans;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void restoreFrom(Object snapshot)
		{
			((Map<IMerlinObj, Boolean>) snapshot).forEach((o, vis) -> o.setVisible(vis));
		}
	}
}
