// Replacement for the maker's Swing widget library type guiDialog: written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A dialog with a content pane (getDialogPane) above a row of buttons. Button flags: 1 = OK,
 * 8 = Cancel. doModal returns the id of the button that closed it (1 or 8), or 0 when the window
 * was closed. OK first validates the content pane and stays open on a bad entry.
 */
@SuppressWarnings("serial")
public class guiDialog extends JDialog
{
	private static final int OK = 1;
	private static final int CANCEL = 8;

	private final guiPanel d_pane = new guiPanel();
	private final JPanel d_buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private final Map<Integer, JButton> d_buttons = new HashMap<>();
	private final List<AbstractDlgListener> d_listeners = new ArrayList<>();
	private int d_result;

	public guiDialog(Window owner, String title, int buttons)
	{
		super(owner, title, ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				close(0);
			}
		});
		d_pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		getContentPane().add(d_pane, BorderLayout.CENTER);
		getContentPane().add(d_buttonPanel, BorderLayout.SOUTH);
		if ((buttons & OK) != 0)
			addButton(OK, "OK");
		if ((buttons & CANCEL) != 0)
			addButton(CANCEL, "Cancel");
		if (d_buttons.containsKey(OK))
			getRootPane().setDefaultButton(d_buttons.get(OK));
		getRootPane().registerKeyboardAction(e -> close(d_buttons.containsKey(CANCEL) ? CANCEL : 0),
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	private void addButton(int id, String text)
	{
		JButton b = new JButton(text);
		b.addActionListener(e -> close(id));
		d_buttons.put(id, b);
		d_buttonPanel.add(b);
	}

	public guiPanel getDialogPane()
	{
		return d_pane;
	}

	public JButton getButton(int id)
	{
		return d_buttons.get(id);
	}

	public JPanel getButtonPanel()
	{
		return d_buttonPanel;
	}

	/** Replaces the row of buttons with these, in this order. */
	public void setButtons(JComponent... buttons)
	{
		d_buttonPanel.removeAll();
		for (JComponent b : buttons)
			d_buttonPanel.add(b);
		d_buttonPanel.revalidate();
	}

	public void addDlgListener(AbstractDlgListener l)
	{
		d_listeners.add(l);
	}

	public void setModified(boolean modified)
	{
		d_pane.setModified(modified);
	}

	/** Shows the dialog and waits until it is closed; returns the closing button's id, 0 if closed. */
	public int doModal()
	{
		d_result = 0;
		setModal(true);
		open();
		return d_result;
	}

	/** Shows the dialog and returns at once; the dialog listeners learn how it ends. */
	public void doModeless()
	{
		setModal(false);
		open();
	}

	private void open()
	{
		if (!isDisplayable())
		{
			pack();
			setLocationRelativeTo(getOwner());
		}
		setVisible(true);
	}

	private void close(int id)
	{
		if (id == OK && !d_pane.validateData(true, true))
			return;
		for (AbstractDlgListener l : d_listeners)
		{
			if (id == OK)
				l.okPressed();
			else if (id == CANCEL)
				l.cancelPressed();
			else
				l.closePressed();
		}
		d_result = id;
		setVisible(false);
	}

	public static void showInvalidEntryMessage(Component parent, String msg)
	{
		JOptionPane.showMessageDialog(parent, msg, "Invalid Entry", JOptionPane.ERROR_MESSAGE);
	}
}
