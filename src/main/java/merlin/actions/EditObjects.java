/*
 * Opens the editor dialog of one of the model's libraries, or a chooser of buttons for all of
 * them. Each action instance carries a kind code from its UI hook, and run switches on it: the
 * profile, team and template branches go through editObject, which wraps the library's root
 * composite in a CompositeManager and hands it to a dialog-building callback through data.ui.
 * Vehicle shapes go through EditProps, and the chooser reuses the other hooks, plus the materials
 * hook, as its buttons.
 */
package merlin.actions;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.ManagerDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;

import thunderheadeng.gui.guiDialog;

/**
 * Opens the editor dialog of one of the model's libraries (profiles, vehicle shapes, assisted evacuation
 * teams, movement group templates), or a dialog that offers them all.
 */
public class EditObjects extends AMerlinOp
{
	/**
	 * Kind codes for d_kind; run handles LIBRARIES in its default branch, so any code not listed
	 * there also shows the chooser.
	 */
	private static final int LIBRARIES = 0, PROFILES = 1, VEHICLE_SHAPES = 2, TEAMS = 3, GROUP_TYPES = 4;

	public static final UIHook UI_HOOK_LIBRARIES = new UIHook(new EditObjects(LIBRARIES), Intl.intl("Edit &Libraries...,-,Edit the model's libraries"),
					UIHook.ON_UI_THREAD);
	public static final UIHook UI_HOOK_PROFILE = new UIHook(new EditObjects(PROFILES), Intl.intl("Edit &Profiles...,-,Edit the occupant profiles"),
					UIHook.ON_UI_THREAD);
	public static final UIHook UI_HOOK_VEHICLE_SHAPE = new UIHook(new EditObjects(VEHICLE_SHAPES), Intl.intl("Edit &Vehicle Shapes...,-,Edit the vehicle shapes"),
					UIHook.ON_UI_THREAD);
	public static final UIHook UI_HOOK_ASSISTED_EVAC_TEAM = new UIHook(new EditObjects(TEAMS),
					Intl.intl("Edit &Assisted Evacuation Teams...,-,Edit the assisted evacuation teams"), UIHook.ON_UI_THREAD);
	public static final UIHook UI_HOOK_OCC_GROUP_TYPES = new UIHook(new EditObjects(GROUP_TYPES),
					Intl.intl("Edit &Movement Group Templates...,-,Edit the movement group templates"), UIHook.ON_UI_THREAD);

	/** The objects of type T under a root composite, in tree order. */
	public static class CompositeManager<T> implements ManagerDlg.IManager<T>
	{
		private final Composite<?> d_root;
		private final Class<T> d_type;

		public CompositeManager(Composite<?> root, Class<T> type)
		{
			d_root = root;
			d_type = type;
		}

		@Override
		public List<T> getObjs()
		{
			// Each call flattens the root again into a new list, so objects added or removed since
			// the last call are reflected.
			return new ArrayList<>(d_root.flatten(d_type));
		}
	}

	private final int d_kind;

	private EditObjects(int kind)
	{
		d_kind = kind;
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		switch (d_kind)
		{
			case PROFILES:
				editObject(app, data, null, OccProfile.PROP_NAME, data.profiles, (mgr, sel) -> {
					ProfilesDlg dlg = new ProfilesDlg(app.getMainFrame(), app.getUnitSystem());
					dlg.init(data, mgr, sel);
					dlg.doModal();
				}, OccProfile.class);
				break;
			case VEHICLE_SHAPES:
				// An empty Optional opens the shapes dialog with no shape given for selection.
				EditProps.editVehicleShapes(app, data, java.util.Optional.empty());
				break;
			case TEAMS:
				editObject(app, data, null, AssistedEvacTeam.PROP_NAME, data.assistedEvacTeams, (mgr, sel) -> {
					AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(app.getMainFrame(), app.getUnitSystem());
					dlg.init(data, mgr, sel);
					dlg.doModal();
				}, AssistedEvacTeam.class);
				break;
			case GROUP_TYPES:
				editObject(app, data, null, OccGroupTypeObj.PROP_NAME, data.occGroupTypes, (mgr, sel) -> {
					OccGroupTypesDlg dlg = new OccGroupTypesDlg(app.getMainFrame(), app.getUnitSystem());
					dlg.init(data, mgr, sel);
					dlg.doModal();
				}, OccGroupTypeObj.class);
				break;
			default:
				guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("Edit Libraries"), 8);
				// One column of buttons four pixels apart; each JButton takes its label and
				// behaviour from the hook it is built on.
				dlg.getDialogPane().setLayout(new GridLayout(0, 1, 4, 4));
				for (UIHook h : new UIHook[] { UI_HOOK_PROFILE, UI_HOOK_VEHICLE_SHAPE, UI_HOOK_ASSISTED_EVAC_TEAM, UI_HOOK_OCC_GROUP_TYPES,
					ManageMaterials.UI_HOOK })
					dlg.getDialogPane().add(new JButton(h));
				dlg.doModal();
		}
	}

	/**
	 * Opens the editor dialog (through createDlg, on the event thread) of the objects of type clazz under root,
	 * with obj selected (the first object when null).
	 */
	public static <T> void editObject(MerlinApp app, MerlinData data, T obj, Object propName, Composite<?> root, BiConsumer<CompositeManager<T>, T> createDlg,
					Class<T> clazz)
	{
		// Both the manager and the dialog are created inside the data.ui callback, and obj reaches
		// the dialog as the callback's second argument.
		data.ui(() -> createDlg.accept(new CompositeManager<>(root, clazz), obj));
	}
}
