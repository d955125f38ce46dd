/*
 * Manages the model's movement group templates in a ManagerDlg list with New, Rename and Delete
 * actions. The selected template is shown read-only by its name, through the NameEditor that
 * VehicleShapesDlg.init sets up.
 */
package merlin.gui;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.actions.NewObject;
import merlin.data.OccGroupTypeObj;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

/**
 * The model's movement group templates: new, rename, delete.
 */
@SuppressWarnings("serial")
public class OccGroupTypesDlg extends ManagerDlg<OccGroupTypeObj, ManagerDlg.IManager<OccGroupTypeObj>>
{
	private final Action[] d_actions;

	public OccGroupTypesDlg(JFrame owner, UnitSystem us)
	{
		super(owner, Intl.intl("Edit Movement Group Templates"), OccGroupTypeObj.class);
		// New builds a default OccGroupTypeObj through NewObject, given the data's occGroupTypes
		// list and its occGroupTypeNameGen; Rename is given the same list.
		d_actions = new Action[] { newAction(new NewActionListener<>(new NewObject<>(OccGroupTypeObj.class, d -> d.occGroupTypes, d -> d.occGroupTypeNameGen, null,
			Intl.intl("New Movement Group Template"), OccGroupTypeObj.PROP_NAME, OccGroupTypeObj.OccGroupTypeComp.class, d -> new OccGroupTypeObj()))),
			new RenameAction(OccGroupTypeObj.PROP_NAME, Intl.intl("New Movement Group Template"), d -> d.occGroupTypes), new DeleteAction() };
	}

	public void init(MerlinData data, ManagerDlg.IManager<OccGroupTypeObj> mgr, OccGroupTypeObj sel)
	{
		VehicleShapesDlg.init(this, data, mgr, sel, d_actions);
	}
}
