/*
 * A dialog that lets the user pick avatars from a list and turns the picks into an urn with equal
 * weights. setValue marks the distinct avatars of a uniform urn as selected. The panel's
 * validation accepts only a pick count between the bounds, and getValue gives each selected avatar
 * a weight of one over the number picked.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.data.egress.agents.IAvatar;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Chooses between minSel and maxSel of the given avatars (null is the hidden avatar); the choice is an urn
 * with equal weights.
 */
@SuppressWarnings("serial")
public class AvatarChooser extends guiDialog
{
	private final JList<IAvatar> d_list;
	private final int d_min, d_max;

	public AvatarChooser(Window owner, int minSel, int maxSel, List<IAvatar> avatars)
	{
		super(owner, Intl.intl("Choose 3D Model"), 9);
		d_min = minSel;
		d_max = maxSel;
		d_list = new JList<>(avatars.toArray(new IAvatar[0]));
		// When maxSel is one or less, the list itself allows only one pick; a larger maximum is
		// enforced only when the panel validates.
		d_list.setSelectionMode(maxSel > 1 ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		d_list.setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f)
			{
				// A null entry shows as the hidden label, and any other entry by its name.
				return super.getListCellRendererComponent(l, v == null ? "<" + Intl.intl("hidden") + ">" : ((IAvatar) v).getName(), i, s, f);
			}
		});
		JScrollPane sp = new JScrollPane(d_list);
		sp.setPreferredSize(new Dimension(250, 300));
		guiPanel pane = new guiPanel()
		{
			@Override
			public boolean validateData(boolean showErr, boolean focus)
			{
				int n = d_list.getSelectedIndices().length;
				// Example: with bounds 1 and 3, picking none or four fails, and the message is
				// shown only when showErr is set.
				boolean ok = n >= d_min && n <= d_max;
				if (!ok && showErr)
					showInvalidEntryMessage(this, String.format(Intl.intl("Choose from %d to %d models."), d_min, d_max));
				return ok;
			}
		};
		pane.add(sp);
		getDialogPane().add(pane);
		pack();
	}

	/** Selects the avatars of a uniform value. */
	public void setValue(Property<IUrn<IAvatar>> value)
	{
		d_list.clearSelection();
		// A mixed or absent value leaves nothing selected.
		if (value == null || !value.isUniform() || value.get() == null)
			return;
		List<IAvatar> avs = new ArrayList<>();
		value.get().getUnique(avs);
		List<Integer> ix = new ArrayList<>();
		// Each distinct avatar selects every list row equal to it, and null matches the hidden
		// row.
		for (IAvatar a : avs)
			for (int i = 0; i < d_list.getModel().getSize(); i++)
				if (java.util.Objects.equals(d_list.getModel().getElementAt(i), a))
					ix.add(i);
		d_list.setSelectedIndices(ix.stream().mapToInt(Integer::intValue).toArray());
	}

	/** The chosen avatars, equally likely. */
	public Property<IUrn<IAvatar>> getValue()
	{
		// The LinkedHashMap keeps the list's order in the urn; for example, three picks get 1/3
		// each.
		Map<IAvatar, Double> w = new LinkedHashMap<>();
		List<IAvatar> sel = d_list.getSelectedValuesList();
		for (IAvatar a : sel)
			w.put(a, 1.0 / sel.size());
		return Property.of(UrnUtil.newUrn(w));
	}
}
