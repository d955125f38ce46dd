// Replacement for the maker's Swing widget library type guiProgressMonitor: written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import thunderheadeng.util.TaskProgress;

/**
 * A small window that shows a task's progress (message and bar, read five times a second) from
 * begin until end, with a Cancel button that cancels the task when cancellable. end may be called
 * more than once. Both may be called from any thread.
 */
public class guiProgressMonitor
{
	private final Frame d_owner;
	private final String d_title;
	private final boolean d_cancellable;
	private final TaskProgress d_progress;
	private JDialog d_dlg;
	private Timer d_timer;

	public guiProgressMonitor(Frame owner, String title, boolean cancellable, TaskProgress progress)
	{
		d_owner = owner;
		d_title = title;
		d_cancellable = cancellable;
		d_progress = progress;
	}

	public void begin()
	{
		SwingUtilities.invokeLater(() -> {
			if (d_dlg != null)
				return;
			d_dlg = new JDialog(d_owner, d_title, false);
			JLabel msg = new JLabel(" ");
			JProgressBar bar = new JProgressBar();
			JPanel p = new JPanel(new BorderLayout(0, 6));
			p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			p.add(msg, BorderLayout.NORTH);
			p.add(bar, BorderLayout.CENTER);
			if (d_cancellable)
			{
				JButton cancel = new JButton("Cancel");
				cancel.addActionListener(e -> {
					d_progress.cancel();
					cancel.setEnabled(false);
				});
				JPanel btns = new JPanel();
				btns.add(cancel);
				p.add(btns, BorderLayout.SOUTH);
			}
			d_dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			d_dlg.getContentPane().add(p);
			d_timer = new Timer(200, e -> {
				msg.setText(d_progress.getMessage() == null ? " " : d_progress.getMessage());
				bar.setIndeterminate(d_progress.isIndeterminate());
				bar.setMaximum(Math.max(1, d_progress.getMax()));
				bar.setValue(d_progress.getProgress());
			});
			d_timer.start();
			d_dlg.pack();
			d_dlg.setSize(Math.max(400, d_dlg.getWidth()), d_dlg.getHeight());
			d_dlg.setLocationRelativeTo(d_owner);
			d_dlg.setVisible(true);
		});
	}

	public void end()
	{
		SwingUtilities.invokeLater(() -> {
			if (d_dlg == null)
				return;
			d_timer.stop();
			d_dlg.dispose();
			d_dlg = null;
		});
	}
}
