// Replacement for the maker's Swing widget library type WizardDlg: written from its callers.
package thunderheadeng.gui.wizard;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import thunderheadeng.gui.guiDialog;

/**
 * Steps through a chain of AWizardCards over one model (set by init). doModal returns 1 when
 * finished; otherwise 0, after every page shown has been cancelled.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class WizardDlg extends guiDialog
{
	private final JLabel d_cardTitle = new JLabel();
	private final JPanel d_cardPane = new JPanel(new BorderLayout());
	private final Deque<AWizardCard> d_history = new ArrayDeque<>();
	private final JButton d_back = new JButton("< Back");
	private final JButton d_next = new JButton("Next >");
	private final JButton d_finish = new JButton("Finish");
	private final JButton d_cancel = new JButton("Cancel");
	private AWizardCard d_card;
	private Object d_model;
	private boolean d_finished;

	public WizardDlg(Frame owner, String title, String heading, AWizardCard first)
	{
		super(owner, title, 0);
		JLabel head = new JLabel(heading);
		head.setFont(head.getFont().deriveFont(Font.BOLD, head.getFont().getSize2D() + 2));
		JPanel top = new JPanel(new BorderLayout());
		top.add(head, BorderLayout.NORTH);
		top.add(d_cardTitle, BorderLayout.SOUTH);
		top.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
		getDialogPane().add(top, BorderLayout.NORTH);
		getDialogPane().add(d_cardPane, BorderLayout.CENTER);
		d_back.addActionListener(e -> show(d_history.pop()));
		d_next.addActionListener(e -> {
			if (!d_card.validateData(true, true))
				return;
			d_card.saveTo(d_model);
			AWizardCard next = d_card.getNext();
			if (next != null)
			{
				d_history.push(d_card);
				show(next);
			}
		});
		d_finish.addActionListener(e -> {
			if (!d_card.validateData(true, true))
				return;
			d_card.saveTo(d_model);
			d_finished = true;
			setVisible(false);
		});
		d_cancel.addActionListener(e -> setVisible(false));
		setButtons(d_back, d_next, d_finish, d_cancel);
		getRootPane().setDefaultButton(d_next);
		d_card = first;
	}

	public void init(Object model)
	{
		d_model = model;
		d_history.clear();
		show(d_card);
	}

	private void show(AWizardCard card)
	{
		d_card = card;
		d_cardPane.removeAll();
		d_cardPane.add(card, BorderLayout.CENTER);
		d_cardTitle.setText(card.getTitle());
		card.initFrom(d_model);
		d_back.setEnabled(!d_history.isEmpty());
		d_next.setEnabled(card.isActionEnabled(d_model, 1));
		d_finish.setEnabled(card.isActionEnabled(d_model, 4));
		d_cancel.setEnabled(card.isActionEnabled(d_model, 0));
		getRootPane().setDefaultButton(d_next.isEnabled() ? d_next : d_finish);
		d_cardPane.revalidate();
		d_cardPane.repaint();
	}

	@Override
	public int doModal()
	{
		d_finished = false;
		super.doModal();
		if (d_finished)
			return 1;
		d_card.cancel();
		d_history.forEach(AWizardCard::cancel);
		return 0;
	}
}
