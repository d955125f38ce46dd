package merlin.actions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.Wait;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.MerlinUDF;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;
import merlin.gui.stat.VerboseDistributedValEditor;
import merlin.mv.gui.OccEditorPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Edits the properties of the selection: a selected profile, vehicle shape, assisted evacuation team or
 * movement group template in its library dialog; selected occupants in the occupant editor; a selected
 * behaviour, wait, floor or selected rooms in a dialog of their properties.
 */
public class EditProps extends AMerlinOp implements IEventObserver
{
	private static final Class<?>[] SINGLE_TYPES = { OccProfile.class, VehicleShape.class, AssistedEvacTeam.class, OccGroupTypeObj.class, Behavior.class,
		Wait.class, Floor.class };

	public static final UIHook UI_HOOK = new UIHook(new EditProps(), Intl.intl("Edit &Properties...,-,Edit the properties of the selection"),
					UIHook.ON_UI_THREAD);

	private EditProps()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	/** Enabled for one selected library object, behaviour, wait or floor, or for a selection of occupants only or rooms only. */
	@Override
	public void update(Events e)
	{
		MerlinData data = MerlinApp.getApp().getData();
		boolean on = false;
		for (Class<?> c : SINGLE_TYPES)
			on |= data.selection.isSingleExclusive(c);
		for (Class<?> c : new Class<?>[] { EgressAgent.class, EgressRoom.class })
			on |= !data.selection.getSelected(c).isEmpty() && data.selection.getSelected(Object.class).size() == data.selection.getSelected(c).size();
		setEnabled(on);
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
		else if (sel instanceof Behavior || sel instanceof Wait || sel instanceof Floor || sel instanceof EgressRoom)
			editObjects(app, data, new ArrayList<>(data.selection.getSelected(IMerlinObj.class)));
		else
		{
			Collection<EgressAgent> agents = data.selection.getSelected(EgressAgent.class);
			if (!agents.isEmpty())
				OccEditorPanel.edit(app.getMainFrame(), data, agents);
		}
	}

	/**
	 * The properties of a behaviour (name, initial delay, colour and its waits' times), a wait (time), a floor
	 * (name, working Z) or rooms (the name of one, the colour of all) in a dialog; OK writes them as one undo step.
	 */
	private static void editObjects(MerlinApp app, MerlinData data, List<IMerlinObj> objs)
	{
		IMerlinObj o = objs.get(0);
		guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("Edit Properties"), 9);
		GridBagHelper h = new GridBagHelper(dlg.getDialogPane());
		Set<Object> restore = new LinkedHashSet<>(objs);
		List<Runnable> edits = new ArrayList<>();
		if (objs.size() == 1 && !(o instanceof Wait))
		{
			guiTextField name = new guiTextField();
			name.setText((String) o.getProperty(NamedMerlinObj.NAME));
			h.addRow(Intl.intl("Name:"), name, 1.0);
			edits.add(() -> RenameAction.rename(data, o, name.getText()));
		}
		if (o instanceof Behavior)
		{
			VerboseDistributedValEditor delay = new VerboseDistributedValEditor(1, false);
			delay.setValue(((Behavior) o).getInitialDelay());
			h.addRow(Intl.intl("Initial delay:"), delay, 1.0);
			edits.add(() -> o.setProperty(Behavior.PROP_INI_DELAY, delay.getValue()));
		}
		if (o instanceof Floor)
		{
			MerlinUDF z = new MerlinUDF(0);
			z.setValue(((Floor) o).getWorkingZ());
			h.addRow(Intl.intl("Working Z:"), z, 1.0);
			edits.add(() -> ((Floor) o).setWorkingZ(z.getValue()));
		}
		if (o.getPropTypes(0).contains(MerlinData.COLOR))
		{
			ColorButton color = new ColorButton(1);
			color.setColor((Color) o.getProperty(MerlinData.COLOR));
			h.addRow(Intl.intl("Color:"), color);
			edits.add(() -> {
				if (color.isModified())
					objs.forEach(x -> x.setProperty(MerlinData.COLOR, color.getColor()));
			});
		}
		// a behaviour's waits (edited with it: the tree shows no actions), or the selected wait
		for (Wait w : o instanceof Behavior ? ((Behavior) o).flatten(Wait.class) : data.selection.getSelected(Wait.class))
		{
			VerboseDistributedValEditor time = new VerboseDistributedValEditor(1, false);
			time.setValue(w.getWaitTime());
			h.addRow(Intl.intl("Wait time:"), time, 1.0);
			restore.add(w);
			edits.add(() -> w.setWaitTime(time.getValue()));
		}
		h.finalizeRows();
		if (dlg.doModal() == 1)
			EnableAction.edit(data, Intl.intl("Edit Properties"), restore, () -> edits.forEach(Runnable::run));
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
