// Replacement for the maker's Swing widget library type GridBagHelper: written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JSeparator;

/**
 * Lays out a container in rows with a GridBagLayout. Row items: a String (shown as a label) or a
 * Component takes the next column; the items after it set that component's constraints: Double =
 * weightx (and fills across when above 0), Integer = width in columns (REMAINING: to the row end),
 * Fill, Anchor, int[] {width, height}, double[] {weightx, weighty}.
 */
public class GridBagHelper
{
	public static final int REMAINING = GridBagConstraints.REMAINDER;
	private static final int INDENT = 20;
	private static final int COL_GAP = 6;

	public enum Fill
	{
		HORIZONTAL
	}

	public enum Anchor
	{
		CENTER, TOP
	}

	/** Space above each row but the first. */
	public int d_rowSpace = 4;

	private final Container d_cont;
	private int d_row;
	private int d_col;
	private int d_maxCol;
	private int d_indent;
	private boolean d_weightX;
	private boolean d_weightY;
	private ComponentGroup2 d_group;

	public GridBagHelper(Container c)
	{
		this(c, false);
	}

	/** With margin, a 6-pixel empty border is put around the container's contents. */
	public GridBagHelper(Container c, boolean margin)
	{
		d_cont = c;
		c.setLayout(new GridBagLayout());
		if (margin && c instanceof JComponent)
		{
			JComponent jc = (JComponent) c;
			jc.setBorder(BorderFactory.createCompoundBorder(jc.getBorder(), BorderFactory.createEmptyBorder(6, 6, 6, 6)));
		}
	}

	/** Adds the items to the current row, which stays open. */
	public void add(Object... items)
	{
		addItems(0, items);
	}

	public void addRow(Object... items)
	{
		addItems(0, items);
		nextRow();
	}

	/** A row one indent level deeper than the current one. */
	public void addIdentRow(Object... items)
	{
		addItems(1, items);
		nextRow();
	}

	/** One item across the whole row, stretched to the full width. */
	public void addFilledRow(Object item)
	{
		addRow(item, REMAINING, 1.0);
	}

	public void addTitle(String title)
	{
		addFilledRow(new TitleSeparator(title));
	}

	public void addSeparator()
	{
		addFilledRow(new JSeparator());
	}

	public void nextRow()
	{
		d_row++;
		d_col = 0;
	}

	public void indent()
	{
		d_indent++;
	}

	public void unindent()
	{
		d_indent = Math.max(0, d_indent - 1);
	}

	/** Components added from now until endGroup are gathered into one group. */
	public void beginGroup(String name)
	{
		d_group = new ComponentGroup2();
	}

	public ComponentGroup2 endGroup()
	{
		ComponentGroup2 g = d_group;
		d_group = null;
		return g;
	}

	/** Takes up the spare room below and beside the rows, so they stay at the top left. */
	public void finalizeRows()
	{
		if (d_weightX && d_weightY)
			return;
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = d_maxCol;
		gc.gridy = d_row;
		gc.weightx = d_weightX ? 0 : 1;
		gc.weighty = d_weightY ? 0 : 1;
		d_cont.add(Box.createGlue(), gc);
	}

	private void addItems(int extraIndent, Object[] items)
	{
		Component comp = null;
		GridBagConstraints gc = null;
		for (Object o : items)
		{
			if (o instanceof String || o instanceof Component)
			{
				place(comp, gc);
				comp = o instanceof String ? new guiLabel((String) o) : (Component) o;
				gc = new GridBagConstraints();
				gc.gridx = d_col;
				gc.gridy = d_row;
				gc.anchor = GridBagConstraints.WEST;
				int left = d_col == 0 ? (d_indent + extraIndent) * INDENT : COL_GAP;
				gc.insets = new Insets(d_row > 0 ? d_rowSpace : 0, left, 0, 0);
				d_col++;
			}
			else if (gc == null)
				throw new IllegalArgumentException("Row option before any component: " + o);
			else if (o instanceof Double)
				weights(gc, (Double) o, gc.weighty);
			else if (o instanceof Integer)
				gc.gridwidth = (Integer) o;
			else if (o instanceof Fill)
				gc.fill = gc.fill == GridBagConstraints.VERTICAL ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
			else if (o instanceof Anchor)
				gc.anchor = o == Anchor.TOP ? GridBagConstraints.NORTHWEST : GridBagConstraints.CENTER;
			else if (o instanceof int[])
			{
				gc.gridwidth = ((int[]) o)[0];
				gc.gridheight = ((int[]) o)[1];
			}
			else if (o instanceof double[])
				weights(gc, ((double[]) o)[0], ((double[]) o)[1]);
			else
				throw new IllegalArgumentException("Unknown row item: " + o);
		}
		place(comp, gc);
	}

	private static void weights(GridBagConstraints gc, double wx, double wy)
	{
		gc.weightx = wx;
		gc.weighty = wy;
		if (wx > 0 || wy > 0)
			gc.fill = wx > 0 && wy > 0 ? GridBagConstraints.BOTH : wx > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.VERTICAL;
	}

	private void place(Component comp, GridBagConstraints gc)
	{
		if (comp == null)
			return;
		if (gc.gridwidth > 1)
			d_col += gc.gridwidth - 1;
		d_maxCol = Math.max(d_maxCol, d_col);
		d_weightX |= gc.weightx > 0;
		d_weightY |= gc.weighty > 0;
		d_cont.add(comp, gc);
		if (d_group != null)
			d_group.add(comp);
	}
}
