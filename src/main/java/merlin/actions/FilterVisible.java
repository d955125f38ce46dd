package merlin.actions;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.IdentityHashSet;

/**
 * Edit &gt; Filter Visible (also context menu): shows only the selection (with the members of selected
 * groups and the groups holding selected objects) and hides every other object.
 */
public class FilterVisible extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new FilterVisible(), Intl.intl("&Filter Visible,-,Show only the selected objects"));

	private FilterVisible()
	{
		SelectionObserver.enableOnSelected(this, IMerlinObj.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Set<Object> keep = new IdentityHashSet<>();
		for (IMerlinObj o : data.selection.flatten(IMerlinObj.class))
			for (Object p = o; p != null && keep.add(p);)
				p = data.hierarchy.getParent(p);
		Map<IMerlinObj, Boolean> vis = new IdentityHashMap<>();
		for (IMerlinObj o : Hide.displayed(data))
			vis.put(o, keep.contains(o));
		Hide.setVisible(data, Intl.intl("Filter Visible"), vis);
	}
}
