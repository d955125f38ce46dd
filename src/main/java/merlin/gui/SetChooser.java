/*
 * Shows a chosen set of model objects as a label of comma-joined names, with a ... button that
 * opens a modal list of candidates. The candidates are the objects of d_type under d_container
 * that pass d_filter, read between the data's beginRead and endRead. A confirmed choice replaces
 * the set, refreshes the label and marks the panel modified.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/**
 * Shows a chosen set of model objects (their names, or emptyText) with a button that opens a list of the
 * objects of a type in a container that pass a filter, to choose the set from.
 */
@SuppressWarnings("serial")
public class SetChooser<T> extends guiPanel
{
	private final MerlinData d_data;
	private final String d_title, d_empty;
	private final boolean d_single, d_allowEmpty;
	private final Object d_container;
	private final Class<T> d_type;
	private final Predicate<T> d_filter;
	private final guiLabel d_label = new guiLabel("");
	/**
	 * Insertion-ordered and free of duplicates, so the label and getObjs list the objects in the
	 * order they were set.
	 */
	private final Set<T> d_objs = new LinkedHashSet<>();

	/** single: at most one object may be chosen; allowEmpty: the empty set may be chosen. */
	public SetChooser(MerlinData data, String title, String emptyText, boolean single, boolean allowEmpty, Object container, Class<T> type,
					Predicate<T> filter)
	{
		d_data = data;
		d_title = title;
		d_empty = emptyText;
		d_single = single;
		d_allowEmpty = allowEmpty;
		d_container = container;
		d_type = type;
		d_filter = filter;
		JButton btn = new JButton("...");
		btn.addActionListener(e -> choose());
		add(d_label, BorderLayout.CENTER);
		add(btn, BorderLayout.EAST);
		update();
	}

	public Collection<T> getObjs()
	{
		// A copy, so callers cannot change the chosen set behind the label.
		return new ArrayList<>(d_objs);
	}

	public void setObjs(Collection<T> objs)
	{
		d_objs.clear();
		d_objs.addAll(objs);
		update();
	}

	/** The objects that may be chosen. */
	public List<T> getCandidates()
	{
		d_data.beginRead();
		try
		{
			// The container must be a Composite; the flattened candidates are copied into a new
			// list before endRead runs in the finally block.
			return new ArrayList<>(((Composite<?>) d_container).flatten(d_type, d_filter));
		}
		finally
		{
			d_data.endRead();
		}
	}

	private void update()
	{
		// Names come from ICompElement.getName, else from String.valueOf; two objects named A and
		// B show as "A, B", and an empty set shows the empty text.
		d_label.setText(d_objs.isEmpty() ? d_empty : d_objs.stream().map(o -> o instanceof ICompElement ? ((ICompElement) o).getName() : String.valueOf(o)).collect(Collectors.joining(", ")));
	}

	@SuppressWarnings("unchecked")
	private void choose()
	{
		JList<Object> list = new JList<>(getCandidates().toArray());
		list.setSelectionMode(d_single ? ListSelectionModel.SINGLE_SELECTION : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list.setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f)
			{
				return super.getListCellRendererComponent(l, v instanceof ICompElement ? ((ICompElement) v).getName() : v, i, s, f);
			}
		});
		// Preselects the candidates that are already chosen; a chosen object that is no longer a
		// candidate is dropped when the user confirms.
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (d_objs.contains(list.getModel().getElementAt(i)))
				list.addSelectionInterval(i, i);
		guiDialog dlg = new guiDialog(javax.swing.SwingUtilities.getWindowAncestor(this), d_title, 9);
		JScrollPane sp = new JScrollPane(list);
		sp.setPreferredSize(new Dimension(250, 300));
		dlg.getDialogPane().add(sp);
		// Cancel leaves the set as it is, and so does OK with nothing selected unless allowEmpty
		// is set.
		if (dlg.doModal() != 1 || list.isSelectionEmpty() && !d_allowEmpty)
			return;
		setObjs((List<T>) (List<?>) list.getSelectedValuesList());
		setModified(true);
	}
}
