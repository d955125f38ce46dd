// Replacement for the maker's Swing widget library type guiURLLabel: written from its callers.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

/** A label showing a link; clicking it opens the address in the browser. */
@SuppressWarnings("serial")
public class guiURLLabel extends JLabel
{
	public guiURLLabel(String url)
	{
		super("<html><a href=\"" + url + "\">" + url + "</a></html>");
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				try
				{
					Desktop.getDesktop().browse(new URI(url));
				}
				catch (Exception ex)
				{
					guiDialog.showInvalidEntryMessage(guiURLLabel.this, "Cannot open " + url + ": " + ex.getMessage());
				}
			}
		});
	}
}
