// Replacement for the maker's Swing widget library type WarningDlg: written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Shows a message above the text of a warning report, with an OK button. */
@SuppressWarnings("serial")
public class WarningDlg extends guiDialog
{
	public WarningDlg(Frame owner, String title, String msg, Object report)
	{
		super(owner, title, 1);
		JTextArea text = new JTextArea(String.valueOf(report), 12, 60);
		text.setEditable(false);
		getDialogPane().add(new JLabel(msg), BorderLayout.NORTH);
		getDialogPane().add(new JScrollPane(text), BorderLayout.CENTER);
	}
}
