package merlin.actions;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/**
 * Inserts objects into a group as part of the open undo step (the caller holds the write lock and
 * brackets the call with Undo.begin/end).
 */
public class AddObject
{
	private AddObject()
	{
	}

	/** Inserts objs into comp from index on, in order; undo removes them again. */
	public static void add(MerlinData data, Composite<?> comp, int index, ICompElement... objs)
	{
		Undo.insertUndoEntry_delete(data, comp, objs);
		for (ICompElement o : objs)
			comp.add(index++, o);
	}
}
