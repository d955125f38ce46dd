package merlin.actions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import thunderheadeng.util.AEventRec;

/**
 * The undo history of each model. The entries inserted between {@link #begin} and {@link #end} form one
 * named step; undo performs a step's entries in reverse order, and the entries they return form the
 * redo step (and the other way round). Every entry restores one object from a snapshot. A new step
 * clears the redo steps and marks the model modified; a model reset (MODEL_RESET) clears its history.
 */
public class Undo
{
	public static final UIHook UI_HOOK_UNDO = new UIHook(new StepOp(true), Intl.intl("&Undo,ctrl Z,Undo the last change"), UIHook.IN_CALLER);
	public static final UIHook UI_HOOK_REDO = new UIHook(new StepOp(false), Intl.intl("&Redo,ctrl Y,Redo the last undone change"), UIHook.IN_CALLER);

	private static final Map<MerlinData, History> s_histories = new WeakHashMap<>();
	private static int s_depth;
	private static Step s_current;

	private static class Step
	{
		final String d_name;
		final List<RestoreOp> d_ops = new ArrayList<>();

		Step(String name)
		{
			d_name = name;
		}
	}

	private static class History
	{
		final Deque<Step> d_undo = new ArrayDeque<>(), d_redo = new ArrayDeque<>();
	}

	/**
	 * Restores an object from a snapshot (its {@link IRestorable#getRestoreObj()}) and reselects it if
	 * it was selected when recorded.
	 */
	public static class RestoreOp
	{
		private final Object d_obj, d_momento;
		private final boolean d_select;

		public RestoreOp(Object obj, Object restoreObj, boolean selected)
		{
			d_obj = obj;
			d_momento = restoreObj;
			d_select = selected;
		}

		public Object getObj()
		{
			return d_obj;
		}

		public Object getMomento()
		{
			return d_momento;
		}

		public boolean getSelect()
		{
			return d_select;
		}

		/** Restores the object and returns the entry that reverses this. */
		public RestoreOp perform(MerlinSelectionModel sel)
		{
			IRestorable r = (IRestorable) d_obj;
			RestoreOp inverse = new RestoreOp(d_obj, r.getRestoreObj(), sel.isSelected(d_obj));
			r.restoreFrom(d_momento);
			if (d_select)
				sel.selectAll(List.of(d_obj));
			return inverse;
		}
	}

	private static class StepOp extends AMerlinOp
	{
		private final boolean d_undo;

		StepOp(boolean undo)
		{
			d_undo = undo;
			setEnabled(false);
		}

		@Override
		public void run(MerlinApp app, MerlinData data)
		{
			if (d_undo)
				undo(data);
			else
				redo(data);
		}
	}

	public static synchronized void begin(String name)
	{
		if (s_depth++ == 0)
			s_current = new Step(name);
	}

	/** Closes the step opened by the matching begin; the outermost end records it in data's history. */
	public static void end(MerlinData data)
	{
		synchronized (Undo.class)
		{
			if (s_depth == 0 || --s_depth > 0 || s_current.d_ops.isEmpty())
				return;
			History h = history(data);
			h.d_undo.push(s_current);
			h.d_redo.clear();
			s_current = null;
		}
		data.modified = true;
		data.getEvents().changed(data, MerlinData.MODIFIED_CHANGED);
		updateHooks(data);
	}

	/** Records an entry in the open step (an entry outside begin/end is dropped). */
	public static synchronized void insertEntry(MerlinData data, RestoreOp op)
	{
		if (s_current != null)
			s_current.d_ops.add(op);
	}

	/** Records the state of obj (an IRestorable, or a collection or array of them) before a change. */
	public static void insertUndoEntry_restore(MerlinData data, Object obj)
	{
		for (Object o : asList(obj))
			insertEntry(data, new RestoreOp(o, ((IRestorable) o).getRestoreObj(), data.selection.isSelected(o)));
	}

	/** Records the members of container before objs are added to it: undo deletes them again. */
	public static void insertUndoEntry_delete(MerlinData data, Object container, Object objs)
	{
		insertUndoEntry_restore(data, container);
	}

	/** Records the containers of objs (an object, a collection or an array) before objs are deleted: undo puts them back. */
	public static void insertUndoEntry_add(MerlinData data, Object objs)
	{
		List<Object> parents = new ArrayList<>();
		for (Object o : asList(objs))
		{
			Object p = data.hierarchy.getParent(o);
			if (p instanceof Composite && !parents.contains(p))
				parents.add(p);
		}
		insertUndoEntry_restore(data, parents);
	}

	private static Collection<?> asList(Object obj)
	{
		if (obj instanceof Collection)
			return (Collection<?>) obj;
		if (obj instanceof Object[])
			return List.of((Object[]) obj);
		return List.of(obj);
	}

	public static void undo(MerlinData data)
	{
		step(data, true);
	}

	public static void redo(MerlinData data)
	{
		step(data, false);
	}

	private static void step(MerlinData data, boolean undo)
	{
		data.beginWrite();
		data.getEvents().pause();
		try
		{
			History h = history(data);
			Deque<Step> from = undo ? h.d_undo : h.d_redo;
			if (from.isEmpty())
				return;
			Step s = from.pop(), back = new Step(s.d_name);
			for (int i = s.d_ops.size() - 1; i >= 0; i--)
				back.d_ops.add(s.d_ops.get(i).perform(data.selection));
			(undo ? h.d_redo : h.d_undo).push(back);
			data.modified = true;
			data.getEvents().changed(data, MerlinData.MODIFIED_CHANGED);
		}
		finally
		{
			data.getEvents().resume();
			data.endWrite();
		}
		updateHooks(data);
	}

	private static synchronized History history(MerlinData data)
	{
		return s_histories.computeIfAbsent(data, d -> {
			History h = new History();
			d.getEvents().addObserver(e -> {
				if (e.getAffectedChannels(MerlinData.class).stream().map(AEventRec::getKeys).anyMatch(k -> k.contains(MerlinData.MODEL_RESET)))
				{
					synchronized (Undo.class)
					{
						h.d_undo.clear();
						h.d_redo.clear();
					}
					updateHooks(d);
				}
			});
			return h;
		});
	}

	/** Shows the state of the program's model's history on the Undo and Redo hooks. */
	private static void updateHooks(MerlinData data)
	{
		MerlinApp app = MerlinApp.getApp();
		if (app == null || app.getData() != data)
			return;
		History h = history(data);
		update(UI_HOOK_UNDO, Intl.intl("&Undo"), h.d_undo);
		update(UI_HOOK_REDO, Intl.intl("&Redo"), h.d_redo);
	}

	private static void update(UIHook hook, String label, Deque<Step> steps)
	{
		String name = label.replace("&", "") + (steps.isEmpty() ? "" : " " + steps.peek().d_name);
		hook.putValue(UIHook.NAME, name);
		hook.setShortDesc(name);
		hook.setEnabled(!steps.isEmpty());
	}
}
