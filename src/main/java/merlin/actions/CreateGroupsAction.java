package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: splits the selected occupants into movement groups of a chosen size, each made of
 * occupants standing near one another (in order along x, then y), as one undo step.
 */
public class CreateGroupsAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new CreateGroupsAction(), Intl.intl("Create G&roups...,-,Make movement groups of the selected occupants"));

	private CreateGroupsAction()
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
		String n = data.ui(() -> (String) JOptionPane.showInputDialog(app.getMainFrame(), Intl.intl("Occupants per group:"), Intl.intl("Create Groups"),
						JOptionPane.PLAIN_MESSAGE, null, null, "2"));
		try
		{
			if (n != null)
				createGroups(data, agents, Integer.parseInt(n.trim()));
		}
		catch (IllegalArgumentException e)
		{
			data.ui(() -> guiDialog.showInvalidEntryMessage(app.getMainFrame(), Intl.intl("Enter a group size of at least 2.")));
		}
	}

	/** Groups the occupants, size to a group (the last may be smaller), nearest first. */
	public static void createGroups(MerlinData data, List<EgressAgent> agents, int size)
	{
		if (size < 2)
			throw new IllegalArgumentException();
		List<EgressAgent> left = new ArrayList<>(agents);
		List<List<EgressAgent>> groups = new ArrayList<>();
		while (!left.isEmpty())
		{
			// a group grows from the lowest remaining occupant by the nearest ones
			EgressAgent seed = left.stream().min((a, b) -> a.getLocation().x != b.getLocation().x ? Double.compare(a.getLocation().x, b.getLocation().x)
							: Double.compare(a.getLocation().y, b.getLocation().y)).get();
			Point3d p = seed.getLocation();
			left.sort((a, b) -> Double.compare(a.getLocation().distance(p), b.getLocation().distance(p)));
			List<EgressAgent> g = new ArrayList<>(left.subList(0, Math.min(size, left.size())));
			left.removeAll(g);
			groups.add(g);
		}
		CreateSingleGroupAction.createGroups(data, Intl.intl("Create Groups"), groups);
	}
}
