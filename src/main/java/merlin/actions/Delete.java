package merlin.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Edit &gt; Delete (also toolbar and context menu): removes the selected objects from their groups, as
 * one undo step. The model's top-level groups themselves, and its last floor, are not deleted.
 */
public class Delete extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new Delete(), Intl.intl("&Delete,DELETE,Delete the selected objects"));

	private Delete()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(!toDelete(MerlinApp.getApp().getData()).isEmpty());
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		delete(data);
	}

	/** The selected objects that sit in a group, without those inside another selected one. */
	public static List<ICompElement> deletable(MerlinData data)
	{
		List<ICompElement> ans = new ArrayList<>();
		for (ICompElement o : data.selection.getSelected(ICompElement.class))
		{
			boolean inSelected = false;
			for (Object p = data.hierarchy.getParent(o); p != null && !inSelected; p = data.hierarchy.getParent(p))
				inSelected = data.selection.isSelected(p);
			if (!inSelected && data.hierarchy.getParent(o) instanceof Composite)
				ans.add(o);
		}
		return ans;
	}

	/** The deletable objects; floors and their groups stay when no floor would be left, as the model needs one. */
	private static List<ICompElement> toDelete(MerlinData data)
	{
		List<ICompElement> ans = deletable(data);
		ToIntFunction<ICompElement> floors = o -> (o instanceof Floor ? 1 : 0) + (o instanceof Composite ? ((Composite<?>) o).flatten(Floor.class).size() : 0);
		if (ans.stream().mapToInt(floors).sum() == data.floors.flatten(Floor.class).size())
			ans.removeIf(o -> floors.applyAsInt(o) > 0);
		return ans;
	}

	/** Deletes the deletable selected objects as one undo step. */
	public static void delete(MerlinData data)
	{
		data.beginWrite();
		try
		{
			List<ICompElement> objs = toDelete(data);
			if (objs.isEmpty())
				return;
			Undo.begin(Intl.intl("Delete"));
			try
			{
				Undo.insertUndoEntry_add(data, objs);
				for (ICompElement o : objs)
					((Composite<?>) data.hierarchy.getParent(o)).remove(o);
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
}
