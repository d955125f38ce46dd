package merlin;

import javax.swing.SwingUtilities;

/**
 * Starts the program: creates the main window on the event thread.
 */
public class Main
{
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(() -> new MerlinApp(args));
	}
}
