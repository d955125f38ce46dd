/*
 * A manager dialog for assisted evacuation teams, with buttons that add a team through a name
 * prompt, rename the selected team or delete it. init hands the setup to the shared helper in
 * VehicleShapesDlg.
 */
package merlin.gui;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.actions.NewObject;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

/**
 * The model's assisted evacuation teams: new, rename, delete.
 */
@SuppressWarnings("serial")
public class AssistedEvacTeamsDlg extends ManagerDlg<AssistedEvacTeam, ManagerDlg.IManager<AssistedEvacTeam>>
{
	private final Action[] d_actions;

	public AssistedEvacTeamsDlg(JFrame owner, UnitSystem us)
	{
		super(owner, Intl.intl("Edit Assisted Evacuation Teams"), AssistedEvacTeam.class);
		// The new and rename actions use the same prompt label, and both work on the model's
		// assistedEvacTeams group.
		d_actions = new Action[] { newAction(new NewActionListener<>(new NewObject<>(AssistedEvacTeam.class, d -> d.assistedEvacTeams, d -> d.assistedEvacTeamNameGen, null,
			Intl.intl("New Assisted Evacuation Team"), AssistedEvacTeam.PROP_NAME, AssistedEvacTeamComp.class, d -> new AssistedEvacTeam()))),
			new RenameAction(AssistedEvacTeam.PROP_NAME, Intl.intl("New Assisted Evacuation Team"), d -> d.assistedEvacTeams), new DeleteAction() };
	}

	public void init(MerlinData data, ManagerDlg.IManager<AssistedEvacTeam> mgr, AssistedEvacTeam sel)
	{
		VehicleShapesDlg.init(this, data, mgr, sel, d_actions);
	}
}
