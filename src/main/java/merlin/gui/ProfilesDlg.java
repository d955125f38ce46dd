/*
 * Manages the model's occupant profiles: a ManagerDlg list with New, Rename, Delete and Changes...
 * actions, and one ProfilesPanel for the selected profile. The panel and the actions are built
 * once in the constructor. init must then be given the data and the manager before the dialog is
 * used, and it can preselect a profile.
 */
package merlin.gui;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.INamedProp;
import merlin.unitsystem.UnitSystem;

/**
 * The occupant profiles: the list of the model's profiles (new, rename, delete, the pending changes) and
 * the {@link ProfilesPanel} of the selected one.
 */
@SuppressWarnings("serial")
public class ProfilesDlg extends ManagerDlg<OccProfile, ManagerDlg.IManager<OccProfile>>
{
	private final ProfilesPanel d_panel;
	private final Action[] d_actions;

	public ProfilesDlg(JFrame owner, UnitSystem us)
	{
		super(owner, Intl.intl("Edit Profiles"), OccProfile.class);
		// One panel is built for the dialog and handed this dialog; the Changes... action asks it
		// for the uncommitted edits of the selected profile.
		d_panel = new ProfilesPanel(this);
		d_actions = new Action[] { newAction(new NewActionListener<>(NewObject.NEW_PROFILE_OP)),
			new RenameAction(OccProfile.PROP_NAME, Intl.intl("New Profile"), data -> data.profiles), new DeleteAction(),
			new AbstractAction(Intl.intl("Changes..."))
			{
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					showChanges();
				}
			} };
	}

	public void init(MerlinData data, ManagerDlg.IManager<OccProfile> mgr, OccProfile sel)
	{
		super.init(data, mgr, d_panel, d_actions);
		if (sel != null)
			getList().select(sel);
	}

	public ProfilesPanel getPanel()
	{
		return d_panel;
	}

	/** Lists the properties the uncommitted edits of the shown profile change. */
	private void showChanges()
	{
		OccProfile p = getList().getSelectedValue();
		// With no profile selected there is nothing to report, so the action does nothing.
		if (p == null)
			return;
		Collection<INamedProp> changes = d_panel.getChanges(p);
		// Each changed property shows as its description on its own line, so three changes give
		// three lines.
		JOptionPane.showMessageDialog(this, changes.isEmpty() ? Intl.intl("No changes.")
						: changes.stream().map(INamedProp::getDesc).collect(Collectors.joining("\n")), Intl.intl("Changes"), JOptionPane.INFORMATION_MESSAGE);
	}
}
