/*
 * Opens a manager dialog over the model's material list. run first calls scan, so materials that
 * the geometry uses but the list lacks appear, then builds MaterialsDlg with its rename and delete
 * actions and a MaterialEditor. The editor shows the name read-only and writes only the colour,
 * through setColor, so each colour change is its own undo step taken under the data write lock.
 */
package merlin.actions;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.material.Material;
import merlin.gui.ManagerDlg;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * Lists the model's materials (after adding those the imported geometry uses that are not listed yet),
 * to rename them, change their colour or delete them.
 */
public class ManageMaterials extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new ManageMaterials(), Intl.intl("Manage &Materials...,-,Edit the model's materials"), UIHook.ON_UI_THREAD);

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		scan(data);
		MaterialsDlg dlg = new MaterialsDlg(app.getMainFrame());
		dlg.init(data);
		dlg.doModal();
	}

	/** Adds the used, unlisted materials; undo removes them again. */
	public static void scan(MerlinData data)
	{
		data.beginWrite();
		try
		{
			// The restore object is taken before scanning so that undo brings back the list as it
			// was. Comparing the member counts shows whether scan added anything; when it added
			// nothing, no undo step is recorded and the finally still releases the lock.
			Object before = data.materials.getRestoreObj();
			int n = data.materials.getMembers().size();
			data.materials.scan();
			if (data.materials.getMembers().size() == n)
				return;
			Undo.begin(Intl.intl("Scan Materials"));
			Undo.insertEntry(data, new Undo.RestoreOp(data.materials, before, false));
			Undo.end(data);
		}
		finally
		{
			data.endWrite();
		}
	}

	/** Sets a material's colour as one undo step. */
	public static void setColor(MerlinData data, Material m, Color c)
	{
		data.beginWrite();
		Undo.begin(Intl.intl("Edit Material"));
		try
		{
			// The material's prior state is recorded before the colour is set, so undo restores
			// the old colour.
			Undo.insertUndoEntry_restore(data, m);
			m.setProperty(MerlinData.COLOR, c);
		}
		finally
		{
			Undo.end(data);
			data.endWrite();
		}
	}

	@SuppressWarnings("serial")
	public static class MaterialsDlg extends ManagerDlg<Material, ManagerDlg.IManager<Material>>
	{
		/**
		 * Only rename and delete are offered; new materials enter the list through scan.
		 */
		private final Action[] d_actions = { new RenameAction(NamedMerlinObj.NAME, Intl.intl("Material"), d -> d.materials), new DeleteAction() };

		public MaterialsDlg(JFrame owner)
		{
			super(owner, Intl.intl("Manage Materials"), Material.class);
		}

		public void init(MerlinData data)
		{
			init(data, new EditObjects.CompositeManager<>(data.materials, Material.class), new MaterialEditor(), d_actions);
		}
	}

	/** The material's name and colour; commit writes the colour. */
	public static class MaterialEditor implements IEditor<Material>
	{
		private final guiPanel d_pnl = new guiPanel();
		private final guiTextField d_name = new guiTextField();
		private final ColorButton d_color = new ColorButton(1);

		public MaterialEditor()
		{
			// The name is display-only: renaming goes through the dialog's rename action, and
			// commit ignores this field.
			d_name.setEditable(false);
			GridBagHelper gbh = new GridBagHelper(d_pnl);
			gbh.addRow(Intl.intl("Name:"), d_name, 1.0);
			gbh.addRow(Intl.intl("Color:"), d_color);
			gbh.finalizeRows();
		}

		@Override
		public boolean isModified()
		{
			return d_pnl.isModified();
		}

		@Override
		public void setModified(boolean modified)
		{
			d_pnl.setModified(modified);
		}

		@Override
		public Material preview(Material obj)
		{
			return obj;
		}

		@Override
		public guiPanel getEditorPanel()
		{
			return d_pnl;
		}

		@Override
		public void init(Material obj)
		{
			d_name.setText(obj.getName());
			d_color.setColor((Color) obj.getProperty(MerlinData.COLOR));
			setModified(false);
		}

		@Override
		public Material commit(Material obj)
		{
			// The owning model is taken from the material's domain, which is cast to MerlinData.
			// Clearing the modified flag after the write marks the panel as matching the stored
			// colour.
			setColor((MerlinData) obj.getDomain(), obj, d_color.getColor());
			setModified(false);
			return obj;
		}
	}
}
