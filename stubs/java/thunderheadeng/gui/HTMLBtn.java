// Replacement for the maker's Swing widget library type HTMLBtn: written from its callers.
package thunderheadeng.gui;

import java.awt.Dimension;

import javax.swing.JButton;

/** A button whose text is HTML; it may have a fixed preferred width and may keep its text on one line. */
@SuppressWarnings("serial")
public class HTMLBtn extends JButton
{
	private String d_html = "";
	private boolean d_wrap = true;
	private int d_width = -1;

	public HTMLBtn(String html)
	{
		setText(html);
	}

	@Override
	public void setText(String html)
	{
		d_html = html == null ? "" : html;
		super.setText("<html>" + (d_wrap ? d_html : "<nobr>" + d_html + "</nobr>") + "</html>");
	}

	public void setWrapEnabled(boolean wrap)
	{
		d_wrap = wrap;
		setText(d_html);
	}

	public void setPreferredWidth(int width)
	{
		d_width = width;
		revalidate();
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		if (d_width >= 0)
			d.width = d_width;
		return d;
	}
}
