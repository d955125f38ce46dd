package merlin.gui;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.actions.NewObject;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * The model's vehicle shapes: new, rename, delete.
 */
@SuppressWarnings("serial")
public class VehicleShapesDlg extends ManagerDlg<VehicleShape, ManagerDlg.IManager<VehicleShape>>
{
	private final Action[] d_actions;

	public VehicleShapesDlg(JFrame owner, MerlinData data, UnitSystem us)
	{
		super(owner, Intl.intl("Edit Vehicle Shapes"), VehicleShape.class);
		d_actions = new Action[] { newAction(new NewActionListener<>(new NewObject<>(VehicleShape.class, d -> d.vehicleShapes, d -> d.vehicleShapeNameGen, null,
			Intl.intl("New Vehicle Shape"), VehicleShape.PROP_NAME, VehicleShapeComp.class, d -> new VehicleShape()))),
			new RenameAction(VehicleShape.PROP_NAME, Intl.intl("New Vehicle Shape"), d -> d.vehicleShapes), new DeleteAction() };
	}

	public void init(MerlinData data, ManagerDlg.IManager<VehicleShape> mgr, VehicleShape sel)
	{
		init(this, data, mgr, sel, d_actions);
	}

	/** Shows the objects in a name editor, with sel selected. */
	static <T extends ICompElement> void init(ManagerDlg<T, ManagerDlg.IManager<T>> dlg, MerlinData data, ManagerDlg.IManager<T> mgr, T sel,
					Action[] actions)
	{
		dlg.init(data, mgr, new NameEditor<>(), actions);
		if (sel != null)
			dlg.getList().select(sel);
	}

	/** Shows an object's name (renamed through the dialog's Rename). */
	public static class NameEditor<T extends ICompElement> implements IEditor<T>
	{
		private final guiPanel d_pnl = new guiPanel();
		private final guiTextField d_name = new guiTextField();

		public NameEditor()
		{
			d_name.setEditable(false);
			d_pnl.add(d_name, java.awt.BorderLayout.NORTH);
		}

		@Override
		public boolean isModified()
		{
			return false;
		}

		@Override
		public void setModified(boolean modified)
		{
		}

		@Override
		public T preview(T obj)
		{
			return obj;
		}

		@Override
		public guiPanel getEditorPanel()
		{
			return d_pnl;
		}

		@Override
		public void init(T obj)
		{
			d_name.setText(obj.getName());
		}

		@Override
		public T commit(T obj)
		{
			return obj;
		}
	}
}
