package merlin.actions;

import java.util.Comparator;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: sorts the members of the selected groups by height, lowest first (floors by their
 * working height, rooms by their lowest point, occupants by where they stand), as one undo step.
 */
public class SortByFloor extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new SortByFloor(), Intl.intl("Sort by &Floor,-,Sort the group's members by floor height"));

	private SortByFloor()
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
		SortAlphaAction.sort(data, Intl.intl("Sort by Floor"), data.selection.getSelected(Composite.class), Comparator.comparingDouble(SortByFloor::height));
	}

	/** The height of an object, 0 for those without one. */
	static double height(ICompElement o)
	{
		if (o instanceof Floor)
			return ((Floor) o).getWorkingZ().getValue(Geometry.LENGTH_UNIT);
		if (o instanceof EgressRoom)
			return ((EgressRoom) o).getBounds().getMinZ();
		if (o instanceof EgressAgent)
			return ((EgressAgent) o).getLocation().z;
		if (o instanceof Composite)
			return ((Composite<?>) o).flatten(ICompElement.class).stream().filter(x -> !(x instanceof Composite)).mapToDouble(SortByFloor::height).min().orElse(0);
		return 0;
	}
}
