package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiDialog;

/**
 * A modal dialog that manages a list of model objects: the list (from the manager) on the left with the
 * action buttons below it, and the editor of the selected object on the right. Selecting another object
 * or pressing OK first validates and commits the editor's edits (the editor commits as one undo step).
 */
@SuppressWarnings("serial")
public class ManagerDlg<T, M extends ManagerDlg.IManager<T>> extends guiDialog
{
	/** Supplies the objects the dialog manages. */
	public interface IManager<T>
	{
		/** The managed objects, in display order. */
		List<T> getObjs();
	}

	/** The list of managed objects. */
	public class ObjList extends JList<T>
	{
		private final DefaultListModel<T> d_model = new DefaultListModel<>();

		ObjList()
		{
			setModel(d_model);
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			setCellRenderer(new DefaultListCellRenderer()
			{
				@Override
				public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f)
				{
					return super.getListCellRendererComponent(l, v instanceof ICompElement ? ((ICompElement) v).getName() : v, i, s, f);
				}
			});
		}

		public int getSelectedIx()
		{
			return getSelectedIndex();
		}

		public T getItem(int ix)
		{
			return ix < 0 || ix >= d_model.size() ? null : d_model.get(ix);
		}

		public void select(T obj)
		{
			setSelectedValue(obj, true);
		}

		/** Reloads the list from the manager, keeping the selection where the object remains. */
		public void updateModelView(M mgr)
		{
			T sel = getSelectedValue();
			d_adjusting = true;
			d_model.clear();
			if (mgr != null)
				mgr.getObjs().forEach(d_model::addElement);
			d_adjusting = false;
			if (sel != null && d_model.contains(sel))
				select(sel);
			else
				showSelected();
		}
	}

	private final ObjList d_list = new ObjList();
	private final JPanel d_buttons = new JPanel(new GridLayout(0, 1, 4, 4));
	private final JPanel d_editorHolder = new JPanel(new BorderLayout());
	protected MerlinData d_data;
	protected M d_mgr;
	private IEditor<T> d_editor;
	private T d_shown;
	private boolean d_adjusting;

	public ManagerDlg(JFrame owner, String title, Class<T> type)
	{
		super(owner, title, 9);
		JPanel left = new JPanel(new BorderLayout(0, 6));
		JScrollPane sp = new JScrollPane(d_list);
		sp.setPreferredSize(new Dimension(200, 300));
		left.add(sp, BorderLayout.CENTER);
		left.add(d_buttons, BorderLayout.SOUTH);
		getDialogPane().setLayout(new BorderLayout(8, 0));
		getDialogPane().add(left, BorderLayout.WEST);
		getDialogPane().add(d_editorHolder, BorderLayout.CENTER);
		d_list.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && !d_adjusting && d_list.getSelectedValue() != d_shown)
				showSelected();
		});
		addDlgListener(new AbstractDlgListener()
		{
			@Override
			public void okPressed()
			{
				commitEditor();
			}
		});
	}

	/** Sets the model, manager, editor and action buttons, and shows the first object. */
	public void init(MerlinData data, M mgr, IEditor<T> editor, Action[] actions)
	{
		d_data = data;
		d_mgr = mgr;
		d_editor = editor;
		d_editorHolder.removeAll();
		d_editorHolder.add(editor.getEditorPanel(), BorderLayout.CENTER);
		d_buttons.removeAll();
		for (Action a : actions)
			d_buttons.add(new JButton(a));
		reload();
		showSelected();
	}

	public ObjList getList()
	{
		return d_list;
	}

	/** Hook for subclasses to enable their actions; called when the selection changes. */
	public void updateActions()
	{
	}

	protected boolean validateEditor(IEditor<T> ed, boolean showErr, boolean focus)
	{
		return ed.getEditorPanel().validateData(showErr, focus);
	}

	/** Validates and commits the shown object's edits; false (nothing committed) when they are invalid. */
	public boolean preSave()
	{
		if (d_editor == null || d_shown == null)
			return true;
		if (!validateEditor(d_editor, true, true))
			return false;
		commitEditor();
		return true;
	}

	private void commitEditor()
	{
		if (d_editor != null && d_shown != null && d_editor.isModified())
			d_editor.commit(d_shown);
	}

	private void showSelected()
	{
		T sel = d_list.getSelectedValue();
		if (sel == d_shown || d_editor == null)
			return;
		if (!preSave())
		{
			d_adjusting = true;
			d_list.select(d_shown);
			d_adjusting = false;
			return;
		}
		d_shown = sel;
		d_editor.getEditorPanel().setEnabled(sel != null);
		if (sel != null)
			d_editor.init(sel);
		d_editor.setModified(false);
		updateActions();
	}

	/** An action "New..." that runs the listener, then reloads the list and selects the object it added. */
	public Action newAction(ActionListener l)
	{
		return new AbstractAction(Intl.intl("New..."))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (!preSave())
					return;
				List<T> before = d_mgr == null ? List.of() : new ArrayList<>(d_mgr.getObjs());
				l.actionPerformed(e);
				d_list.updateModelView(d_mgr);
				if (d_mgr != null)
					d_mgr.getObjs().stream().filter(o -> !before.contains(o)).findFirst().ifPresent(d_list::select);
				updateActions();
			}
		};
	}

	/** The manager dialog holding the component that fired e. */
	private static ManagerDlg<?, ?> owner(ActionEvent e)
	{
		Object src = e.getSource();
		return (ManagerDlg<?, ?>) (src instanceof ManagerDlg ? src : SwingUtilities.getWindowAncestor((Component) src));
	}

	/** Renames the selected object (its property propID), checking the name against the root's members. */
	public static class RenameAction extends AbstractAction
	{
		private final Object d_propID;
		private final String d_objName;
		private final Function<MerlinData, Composite<?>> d_root;

		public RenameAction(Object propID, String objName, Function<MerlinData, Composite<?>> root)
		{
			super(Intl.intl("Rename..."));
			d_propID = propID;
			d_objName = objName;
			d_root = root;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void actionPerformed(ActionEvent e)
		{
			ManagerDlg<?, ?> dlg = owner(e);
			Object obj = dlg.d_list.getSelectedValue();
			if (!(obj instanceof ICompElement) || !dlg.preSave())
				return;
			ICompElement ce = (ICompElement) obj;
			String name = NewObject.promptForName(dlg, dlg.d_data, ce.getName(), (Composite<? extends ICompElement>) d_root.apply(dlg.d_data),
							ce.getClass(), d_objName, d_propID);
			if (name == null || name.equals(ce.getName()))
				return;
			UIHook.run(dlg, "ManagerDlg.Rename", new AMerlinOp()
			{
				@Override
				public void run(MerlinApp app, MerlinData data)
				{
					edit(data, Intl.intl("Rename"), () -> {
						Undo.insertUndoEntry_restore(data, ce);
						((IMerlinObj) ce).setProperty(d_propID, name);
					});
				}
			}, 2);
			dlg.d_list.repaint();
			dlg.d_shown = null;
			dlg.showSelected();
		}
	}

	/** Deletes the selected object from its group. */
	public static class DeleteAction extends AbstractAction
	{
		public DeleteAction()
		{
			super(Intl.intl("Delete"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			ManagerDlg<?, ?> dlg = owner(e);
			Object obj = dlg.d_list.getSelectedValue();
			if (obj == null)
				return;
			UIHook.run(dlg, "ManagerDlg.Delete", new AMerlinOp()
			{
				@Override
				public void run(MerlinApp app, MerlinData data)
				{
					Object parent = data.hierarchy.getParent(obj);
					if (parent instanceof Composite)
						edit(data, Intl.intl("Delete"), () -> {
							Undo.insertUndoEntry_add(data, List.of(obj));
							((Composite<?>) parent).remove(obj);
						});
				}
			}, 2);
			dlg.d_shown = null;
			dlg.reload();
		}
	}

	/** Reloads the list; with the shown object gone, the first object is shown (none: the editor is disabled). */
	private void reload()
	{
		d_list.updateModelView(d_mgr);
		if (d_list.getSelectedIx() < 0 && d_list.getModel().getSize() > 0)
			d_list.setSelectedIndex(0);
		if (d_list.getSelectedIx() < 0 && d_editor != null)
			d_editor.getEditorPanel().setEnabled(false);
		updateActions();
	}

	private static void edit(MerlinData data, String name, Runnable r)
	{
		data.beginWrite();
		Undo.begin(name);
		try
		{
			r.run();
		}
		finally
		{
			Undo.end(data);
			data.endWrite();
		}
	}
}
