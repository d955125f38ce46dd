package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

/**
 * Context menu: selects the rooms whose areas overlap another room at the same height (rooms must not
 * share area); the selected rooms are checked, or all rooms when none is selected.
 */
public class SelectConflictingComps extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new SelectConflictingComps(), Intl.intl("Select Con&flicting,-,Select the rooms that overlap other rooms"));

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		List<EgressRoom> all = new ArrayList<>(data.floors.flatten(EgressRoom.class));
		data.selection.set(conflicting(data, data.selection.isDeepEmpty(EgressRoom.class) ? all : data.selection.getDeepSelected(EgressRoom.class)));
	}

	/** The rooms of checked that overlap another room of the model. */
	public static List<EgressRoom> conflicting(MerlinData data, Collection<EgressRoom> checked)
	{
		List<EgressRoom> all = new ArrayList<>(data.floors.flatten(EgressRoom.class)), ans = new ArrayList<>();
		for (EgressRoom r : checked)
			for (EgressRoom o : all)
				if (o != r && o.getBounds().intersects(r.getBounds(), SubtractAction.Z_TOL) && SubtractAction.cut(r.getModel(), o.getModel()) != null)
				{
					ans.add(r);
					break;
				}
		return ans;
	}
}
