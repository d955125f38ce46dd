/*
 * Builds a list of objects that use the selected ones and makes it the selection. It collects
 * occupants whose profile, that profile's parent or whose behaviour is selected, then behaviours
 * with a ChangeBehavior step that targets a selected behaviour, then profiles whose shape property
 * names a selected vehicle shape.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: selects the objects that use the selected profiles, behaviours or vehicle shapes
 * (occupants of a profile or behaviour, behaviours changing to a behaviour, profiles of a shape).
 */
public class SelectReferencing extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new SelectReferencing(), Intl.intl("Select &Referencing,-,Select the objects that use the selected ones"));

	private SelectReferencing()
	{
		// Registered for profile events only, but selection and whole-model changes also reach
		// update, which checks all three selectable types.
		SelectionObserver.add(this, OccProfile.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		MerlinData data = MerlinApp.getApp().getData();
		setEnabled(!data.selection.getSelected(OccProfile.class).isEmpty() || !data.selection.getSelected(Behavior.class).isEmpty()
						|| !data.selection.getSelected(VehicleShape.class).isEmpty());
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		data.selection.set(referencing(data));
	}

	public static List<Object> referencing(MerlinData data)
	{
		List<Object> ans = new ArrayList<>();
		// An occupant matches through its profile, that profile's parent, or its behaviour; any
		// one of them being selected is enough.
		for (EgressAgent a : data.agents.flatten(EgressAgent.class))
			if (data.selection.isSelected(a.getProfile()) || data.selection.isSelected(a.getProfile().getProfParent()) || data.selection.isSelected(a.getBehavior()))
				ans.add(a);
		// A behaviour is added once when any ChangeBehavior step returned by deepFlatten has any
		// target that is selected.
		for (Behavior b : data.behaviors.flatten(Behavior.class))
			if (b.deepFlatten(ChangeBehavior.class).stream().anyMatch(c -> c.getAllTargetBehaviors().stream().anyMatch(data.selection::isSelected)))
				ans.add(b);
		// A profile is added when the vehicle shape held in its shape property is selected.
		for (OccProfile p : data.profiles.flatten(OccProfile.class))
			if (data.selection.isSelected(p.getProperty(OccProfile.PROP_SHAPE).vehicleShape))
				ans.add(p);
		return ans;
	}
}
