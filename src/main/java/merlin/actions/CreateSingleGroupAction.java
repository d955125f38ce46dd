package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: makes the selected occupants one movement group: a new group under the model's
 * occupants holding them, as one undo step. Also holds the grouping Create Groups shares.
 */
public class CreateSingleGroupAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new CreateSingleGroupAction(), Intl.intl("Create Single &Group,-,Make the selected occupants one movement group"));

	private CreateSingleGroupAction()
	{
		SelectionObserver.add(this, EgressAgent.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(MerlinApp.getApp().getData().selection.getDeepSelected(EgressAgent.class).size() > 1);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		List<EgressAgent> agents = new ArrayList<>(data.selection.getDeepSelected(EgressAgent.class));
		createGroups(data, Intl.intl("Create Single Group"), List.of(agents));
	}

	/** Moves each list of occupants into a new movement group under the occupants, as one undo step; selects the groups. */
	public static List<Composite<?>> createGroups(MerlinData data, String undoName, List<List<EgressAgent>> groups)
	{
		List<Object> undo = new ArrayList<>();
		undo.add(data.agents);
		for (List<EgressAgent> g : groups)
			for (EgressAgent a : g)
				if (!undo.contains(data.hierarchy.getParent(a)))
					undo.add(data.hierarchy.getParent(a));
		List<Composite<?>> ans = new ArrayList<>();
		EnableAction.edit(data, undoName, undo, () -> {
			for (List<EgressAgent> g : groups)
			{
				Composite<?> c = data.agents.newGroup(Intl.intl("Movement Group") + " " + (data.agents.getMembers(Composite.class).size() + 1));
				for (EgressAgent a : g)
				{
					((Composite<?>) data.hierarchy.getParent(a)).remove(a);
					c.add(a);
				}
				data.agents.add(c);
				ans.add(c);
			}
			data.selection.set(ans);
		});
		return ans;
	}
}
