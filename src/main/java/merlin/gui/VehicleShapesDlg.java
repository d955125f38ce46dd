/*
 * Manages the model's vehicle shapes in a ManagerDlg list with New, Rename and Delete, and edits
 * the selected shape's length, width and margin through ShapeEditor. The static init and
 * NameEditor also serve other manager dialogs whose objects only need their name shown, such as
 * the movement group templates. ShapeEditor extends NameEditor with unit fields.
 */
package merlin.gui;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.actions.EnableAction;
import merlin.actions.NewObject;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * The model's vehicle shapes: new, rename, delete, and the size of the selected one.
 */
@SuppressWarnings("serial")
public class VehicleShapesDlg extends ManagerDlg<VehicleShape, ManagerDlg.IManager<VehicleShape>>
{
	private final Action[] d_actions;

	public VehicleShapesDlg(JFrame owner, MerlinData data, UnitSystem us)
	{
		super(owner, Intl.intl("Edit Vehicle Shapes"), VehicleShape.class);
		// New builds a default VehicleShape through NewObject, given the data's vehicleShapes list
		// and its vehicleShapeNameGen; Rename is given the same list.
		d_actions = new Action[] { newAction(new NewActionListener<>(new NewObject<>(VehicleShape.class, d -> d.vehicleShapes, d -> d.vehicleShapeNameGen, null,
			Intl.intl("New Vehicle Shape"), VehicleShape.PROP_NAME, VehicleShapeComp.class, d -> new VehicleShape()))),
			new RenameAction(VehicleShape.PROP_NAME, Intl.intl("New Vehicle Shape"), d -> d.vehicleShapes), new DeleteAction() };
	}

	public void init(MerlinData data, ManagerDlg.IManager<VehicleShape> mgr, VehicleShape sel)
	{
		init(data, mgr, new ShapeEditor(), d_actions);
		if (sel != null)
			getList().select(sel);
	}

	/** Shows the objects in a name editor, with sel selected. */
	static <T extends ICompElement> void init(ManagerDlg<T, ManagerDlg.IManager<T>> dlg, MerlinData data, ManagerDlg.IManager<T> mgr, T sel,
					Action[] actions)
	{
		// The NameEditor shows only the name, so such dialogs change objects through their actions
		// alone.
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
			// Read-only because renaming goes through the dialog's Rename action; isModified
			// returns false, so this editor never reports an edit.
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
			// preview and commit return the object unchanged, since this editor holds no edits.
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

	/** Shows a shape's name and edits its body's length and width and its margin; commit writes them as one undo step. */
	public static class ShapeEditor extends NameEditor<VehicleShape>
	{
		private final guiPanel d_fields = new guiPanel();
		/**
		 * All three fields take meter values bounded below at 0; only the margin passes true as
		 * the last argument of above.
		 */
		private final ValueField<UnitDouble> d_length = MerlinValueFields.udFld(UnitDoubleVR.above(0, SI.METER, false), 0),
						d_width = MerlinValueFields.udFld(UnitDoubleVR.above(0, SI.METER, false), 0),
						d_margin = MerlinValueFields.udFld(UnitDoubleVR.above(0, SI.METER, true), 0);

		public ShapeEditor()
		{
			GridBagHelper gbh = new GridBagHelper(d_fields);
			gbh.addRow(Intl.intl("Length:"), d_length, 1.0);
			gbh.addRow(Intl.intl("Width:"), d_width, 1.0);
			gbh.addRow(Intl.intl("Margin:"), d_margin, 1.0);
			gbh.finalizeRows();
			// The fields go in the center of the NameEditor panel, below the name field at its
			// north.
			getEditorPanel().add(d_fields, BorderLayout.CENTER);
		}

		@Override
		public boolean isModified()
		{
			// Modified state comes from the size fields alone, since the name field cannot be
			// edited.
			return d_fields.isModified();
		}

		@Override
		public void setModified(boolean modified)
		{
			d_fields.setModified(modified);
		}

		@Override
		public void init(VehicleShape obj)
		{
			// super.init shows the name; the shape's sizes are plain doubles, shown here as
			// meters.
			super.init(obj);
			d_length.setValue(new UnitDouble(obj.getLength(), SI.METER));
			d_width.setValue(new UnitDouble(obj.getWidth(), SI.METER));
			d_margin.setValue(new UnitDouble(obj.getMargin(), SI.METER));
		}

		@Override
		public VehicleShape commit(VehicleShape obj)
		{
			// The values are read back in meters, whatever unit the fields display, and setSize
			// receives all three together.
			EnableAction.edit((MerlinData) obj.getDomain(), Intl.intl("Edit Vehicle Shape"), obj,
							() -> obj.setSize(d_length.getValue().get(SI.METER), d_width.getValue().get(SI.METER), d_margin.getValue().get(SI.METER)));
			return obj;
		}
	}
}
