// Replacement for the maker's Swing widget library type CrashCatcher: written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Catches every uncaught error (event thread included): prints it, reports it to the handler and
 * shows it in an error window whose close operation is the one given (EXIT_ON_CLOSE: closing the
 * window ends the program). Later errors are added to the open window.
 */
public class CrashCatcher
{
	private static JFrame s_window;
	private static JTextArea s_text;

	public static void install(String app, String version, Thread.UncaughtExceptionHandler handler, int closeOperation)
	{
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			e.printStackTrace();
			try
			{
				handler.uncaughtException(t, e);
			}
			catch (Throwable h)
			{
				h.printStackTrace();
			}
			if (!GraphicsEnvironment.isHeadless())
				SwingUtilities.invokeLater(() -> show(app, version, t, e, closeOperation));
		});
	}

	private static void show(String app, String version, Thread t, Throwable e, int closeOperation)
	{
		if (s_window == null || !s_window.isDisplayable())
		{
			s_window = new JFrame(app + " Error");
			s_window.setDefaultCloseOperation(closeOperation);
			s_text = new JTextArea(20, 80);
			s_text.setEditable(false);
			JLabel lbl = new JLabel(String.format("An unexpected error occurred in %s %s.", app, version));
			lbl.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
			s_window.getContentPane().add(lbl, BorderLayout.NORTH);
			s_window.getContentPane().add(new JScrollPane(s_text), BorderLayout.CENTER);
			s_window.pack();
			s_window.setLocationRelativeTo(null);
		}
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		s_text.append("Thread " + t.getName() + ": " + sw + "\n");
		s_window.setVisible(true);
	}
}
