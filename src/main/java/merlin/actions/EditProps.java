package merlin.actions;

import java.util.Collection;
import java.util.Optional;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;
import merlin.mv.gui.OccEditorPanel;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Edits the properties of the selection: a selected profile, vehicle shape, assisted evacuation team or
 * movement group template in its library dialog; selected occupants in the occupant editor.
 */
public class EditProps extends AMerlinOp implements IEventObserver
{
	private static final Class<?>[] LIBRARY_TYPES = { OccProfile.class, VehicleShape.class, AssistedEvacTeam.class, OccGroupTypeObj.class };

	public static final UIHook UI_HOOK = new UIHook(new EditProps(), Intl.intl("Edit &Properties...,-,Edit the properties of the selection"),
					UIHook.ON_UI_THREAD);

	private EditProps()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	/** Enabled for one selected library object, or for a selection of occupants only. */
	@Override
	public void update(Events e)
	{
		MerlinData data = MerlinApp.getApp().getData();
		boolean lib = false;
		for (Class<?> c : LIBRARY_TYPES)
			lib |= data.selection.isSingleExclusive(c);
		setEnabled(lib || !data.selection.getSelected(EgressAgent.class).isEmpty()
						&& data.selection.getSelected(Object.class).size() == data.selection.getSelected(EgressAgent.class).size());
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Object sel = data.selection.getSelected(Object.class).stream().findFirst().orElse(null);
		if (sel instanceof OccProfile)
			EditObjects.editObject(app, data, (OccProfile) sel, OccProfile.PROP_NAME, data.profiles, (mgr, s) -> {
				ProfilesDlg dlg = new ProfilesDlg(app.getMainFrame(), app.getUnitSystem());
				dlg.init(data, mgr, s);
				dlg.doModal();
			}, OccProfile.class);
		else if (sel instanceof VehicleShape)
			editVehicleShapes(app, data, Optional.of(sel));
		else if (sel instanceof AssistedEvacTeam)
			EditObjects.editObject(app, data, (AssistedEvacTeam) sel, AssistedEvacTeam.PROP_NAME, data.assistedEvacTeams, (mgr, s) -> {
				AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(app.getMainFrame(), app.getUnitSystem());
				dlg.init(data, mgr, s);
				dlg.doModal();
			}, AssistedEvacTeam.class);
		else if (sel instanceof OccGroupTypeObj)
			EditObjects.editObject(app, data, (OccGroupTypeObj) sel, OccGroupTypeObj.PROP_NAME, data.occGroupTypes, (mgr, s) -> {
				OccGroupTypesDlg dlg = new OccGroupTypesDlg(app.getMainFrame(), app.getUnitSystem());
				dlg.init(data, mgr, s);
				dlg.doModal();
			}, OccGroupTypeObj.class);
		else
		{
			Collection<EgressAgent> agents = data.selection.getSelected(EgressAgent.class);
			if (!agents.isEmpty())
				OccEditorPanel.edit(app.getMainFrame(), data, agents);
		}
	}

	/** Opens the vehicle shapes dialog with the given shape (when present) selected. */
	public static void editVehicleShapes(MerlinApp app, MerlinData data, Optional<?> sel)
	{
		EditObjects.editObject(app, data, (VehicleShape) sel.filter(VehicleShape.class::isInstance).orElse(null), VehicleShape.PROP_NAME, data.vehicleShapes,
						(mgr, s) -> {
							VehicleShapesDlg dlg = new VehicleShapesDlg(app.getMainFrame(), data, app.getUnitSystem());
							dlg.init(data, mgr, s);
							dlg.doModal();
						}, VehicleShape.class);
	}
}
