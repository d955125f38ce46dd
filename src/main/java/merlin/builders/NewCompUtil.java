package merlin.builders;

import java.util.Collection;
import java.util.List;

import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.IEgressComp;

/**
 * Adds new egress components (rooms, doors, ...) to the model's active floor, as part of the open undo
 * step (the caller holds the write lock and brackets the call with Undo.begin/end).
 */
public class NewCompUtil
{
	private NewCompUtil()
	{
	}

	public static void addEgressComp(MerlinData md, IEgressComp comp)
	{
		addEgressComps(md, false, List.of(comp));
	}

	/** Adds the components to the end of the active floor; select: they become the selection. */
	public static void addEgressComps(MerlinData md, boolean select, Collection<? extends IEgressComp> comps)
	{
		Floor f = md.floors.getActive();
		Undo.insertUndoEntry_delete(md, f, comps);
		f.addAll(comps);
		if (select)
			md.selection.set(comps);
	}
}
