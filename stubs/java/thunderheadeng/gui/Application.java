// Replacement for the maker's Swing widget library type Application: written from its callers.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import thunderheadeng.util.TeciProps;

/**
 * The running program: its preferences, native libraries, install folder and main frame. The
 * constructor, in this order, registers the instance (getApp), finds the install folder, loads the
 * preferences (loadPreferences; an IOException gives empty ones; with the system property
 * "safemode" set, loadSafeModeProps then adjusts them), calls loadLibraries and creates the main
 * frame, whose close button calls quit(true). The frame is shown once the event thread is free,
 * so the program should be constructed on the event thread.
 * Preferences live in ~/.&lt;app&gt;/&lt;app&gt;.prefs, the shared ones in
 * ~/.&lt;app&gt;/programdata/&lt;app&gt;.prefs.
 */
public class Application
{
	private static Application s_app;

	private final String d_name;
	protected TeciProps d_props;
	private final String d_installDir;
	private final ResourcePaths d_resourcePaths;
	private final JFrame d_mainFrame;
	private int d_waitCount;

	public Application(String name, String[] args)
	{
		s_app = this;
		d_name = name;
		d_installDir = findInstallDir();
		d_resourcePaths = new ResourcePaths(this, "lib");
		TeciProps props;
		try
		{
			props = loadPreferences();
		}
		catch (IOException e)
		{
			props = new TeciProps();
		}
		if (System.getProperty("safemode") != null)
			loadSafeModeProps(props);
		d_props = props;
		loadLibraries();
		d_mainFrame = new JFrame(name);
		d_mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		d_mainFrame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				quit(true);
			}
		});
		d_mainFrame.setJMenuBar(createMenuBar());
		d_mainFrame.setSize(1200, 800);
		SwingUtilities.invokeLater(() -> {
			d_mainFrame.setLocationRelativeTo(null);
			d_mainFrame.setVisible(true);
		});
	}

	public static Application getApp()
	{
		return s_app;
	}

	/** The first folder, from the one holding the program's classes upwards, that isInstallFolder accepts; else the working folder. */
	private String findInstallDir()
	{
		try
		{
			File f = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			for (; f != null; f = f.getParentFile())
			{
				if (isInstallFolder(f))
					return f.getAbsolutePath();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return new File(System.getProperty("user.dir")).getAbsolutePath();
	}

	/** Whether dir is the install folder; the program says how to tell (here: never, so the working folder is used). */
	public boolean isInstallFolder(File dir)
	{
		return false;
	}

	public String getInstallDir()
	{
		return d_installDir;
	}

	public ResourcePaths getResourcePaths()
	{
		return d_resourcePaths;
	}

	public JFrame getMainFrame()
	{
		return d_mainFrame;
	}

	/** The frame that has the focus, or owns the focused dialog; the main frame when there is none. */
	public JFrame getActiveFrame()
	{
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		while (w != null && !(w instanceof JFrame))
			w = w.getOwner();
		return w != null ? (JFrame) w : d_mainFrame;
	}

	public JMenuBar createMenuBar()
	{
		return new JMenuBar();
	}

	public TeciProps getPrefs()
	{
		return d_props;
	}

	private static File prefsDir(String appName)
	{
		return new File(System.getProperty("user.home"), "." + appName.toLowerCase());
	}

	public static String getPrefsFilename(String appName)
	{
		return new File(prefsDir(appName), appName + ".prefs").getPath();
	}

	public static String getPrefsProgramDataFilename(String appName)
	{
		return new File(new File(prefsDir(appName), "programdata"), appName + ".prefs").getPath();
	}

	/** Reads the user preferences file; throws when there is none. */
	protected TeciProps loadPreferences() throws IOException
	{
		TeciProps props = new TeciProps();
		props.load(new File(getPrefsFilename(d_name)));
		return props;
	}

	/** Adjusts the preferences for a safe start; nothing to adjust here. */
	protected void loadSafeModeProps(TeciProps props)
	{
	}

	protected void loadLibraries()
	{
	}

	/** Writes the preferences to the user preferences file. */
	public void savePreferences()
	{
		try
		{
			d_props.save(new File(getPrefsFilename(d_name)));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/** Loads a native library from the install folder's library folders, else from java.library.path; throws when neither has it. */
	public void loadLib(String name)
	{
		String path = d_resourcePaths.get(System.mapLibraryName(name));
		if (path != null)
			System.load(path);
		else
			System.loadLibrary(name);
	}

	/** Saves the preferences, closes every window and ends the program. */
	public void quit(boolean allowCancel)
	{
		savePreferences();
		for (Window w : Window.getWindows())
			w.dispose();
		System.exit(0);
	}

	/** Shows the wait cursor until the matching endWaitCursor; calls nest. */
	public synchronized void beginWaitCursor()
	{
		if (d_waitCount++ == 0)
			d_mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public synchronized void endWaitCursor()
	{
		if (d_waitCount > 0 && --d_waitCount == 0)
			d_mainFrame.setCursor(Cursor.getDefaultCursor());
	}

	public void error(String title, String message)
	{
		JOptionPane.showMessageDialog(getActiveFrame(), message, title, JOptionPane.ERROR_MESSAGE);
	}
}
