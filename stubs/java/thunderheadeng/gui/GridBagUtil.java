// Replacement for the maker's Swing widget library type GridBagUtil: written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/** One-call GridBagLayout placement. */
public class GridBagUtil
{
	public static void add(Container c, Component comp, int x, int y, int w, int h, int top, int left, int bottom, int right,
		int fill, double weightx, double weighty, int anchor)
	{
		c.add(comp, new GridBagConstraints(x, y, w, h, weightx, weighty, anchor, fill, new Insets(top, left, bottom, right), 0, 0));
	}

	public static void add(Container c, Component comp, int x, int y, int w, int h, int top, int left, int bottom, int right,
		int fill, double weightx, double weighty)
	{
		add(c, comp, x, y, w, h, top, left, bottom, right, fill, weightx, weighty, GridBagConstraints.CENTER);
	}

	/** Glue below and right of everything, taking all the spare room. */
	public static void addGlue(Container c)
	{
		int y = 0;
		for (Component k : c.getComponents())
		{
			GridBagConstraints g = ((GridBagLayout) c.getLayout()).getConstraints(k);
			y = Math.max(y, g.gridy + Math.max(1, g.gridheight));
		}
		add(c, Box.createGlue(), 0, y, GridBagConstraints.REMAINDER, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
	}
}
