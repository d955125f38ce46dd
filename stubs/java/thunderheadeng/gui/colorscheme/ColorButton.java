// Replacement for the maker's Swing widget library type ColorButton: written from its callers.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

import thunderheadeng.gui.Modifiable;

/** A button showing a colour swatch; clicking it lets the user pick a new colour. */
@SuppressWarnings("serial")
public class ColorButton extends JButton implements Modifiable
{
	private Color d_color = Color.WHITE;
	private boolean d_modified;

	/** The callers' one option value (1) asks for the plain swatch button, the only kind there is. */
	public ColorButton(int options)
	{
		setIcon(new Icon()
		{
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				g.setColor(d_color);
				g.fillRect(x, y, getIconWidth(), getIconHeight());
				g.setColor(Color.BLACK);
				g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
			}

			@Override
			public int getIconWidth()
			{
				return 32;
			}

			@Override
			public int getIconHeight()
			{
				return 14;
			}
		});
		addActionListener(e -> {
			Color c = JColorChooser.showDialog(this, "Choose Color", d_color);
			if (c != null && !c.equals(d_color))
			{
				setColor(c);
				d_modified = true;
			}
		});
	}

	public Color getColor()
	{
		return d_color;
	}

	public void setColor(Color c)
	{
		d_color = c;
		repaint();
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}
}
