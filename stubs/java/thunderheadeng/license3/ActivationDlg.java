// Stand-in for the maker's licence-activation dialog (a licence host that can't be had here): it
// only says that activation can't be done, and stores nothing.
package thunderheadeng.license3;

import common.PathfinderLM;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.TeciProps;

@SuppressWarnings("serial")
public class ActivationDlg extends guiDialog
{
	/** prefs and the two licence keys are accepted as called; nothing is written to them. */
	public ActivationDlg(JFrame owner, PathfinderLM lm, String product, Icon icon, TeciProps prefs, Object licenseDirKey,
			Object licenseServerKey, Color accent)
	{
		super(owner, product + " Activation", 1);
		JLabel msg = new JLabel("<html>" + lm.getDescription() + "<br>Activation is not available here; "
				+ "the program can't be licensed.</html>", icon, JLabel.LEFT);
		msg.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 6, 0, 0, accent),
				BorderFactory.createEmptyBorder(12, 12, 12, 12)));
		getDialogPane().add(msg, BorderLayout.CENTER);
		pack();
	}
}
