/*
 * Builds the shared test model in the running application, calls the save-simulator-input hook on
 * a separate thread, answers its file chooser from the test thread, and checks the input file and
 * the two side files written next to it.
 */
package merlin.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * File &gt; Save Simulator Input in the running program: the save dialog is answered from the test thread.
 * The program's start is left as it is (its licence check refuses and waits meanwhile).
 */
public class InfernoAppTest
{
	private static MerlinApp s_app;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception
	{
		// Reuses an instance another test class in this JVM already started.
		SwingUtilities.invokeAndWait(() -> s_app = MerlinApp.getApp() != null ? MerlinApp.getApp() : new MerlinApp(new String[0]));
	}

	/**
	 * Depth-first search that checks c itself first; it returns the first file chooser found, or
	 * null if there is none.
	 */
	private static JFileChooser find(Component c)
	{
		if (c instanceof JFileChooser)
			return (JFileChooser) c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
			{
				JFileChooser f = find(k);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Waits for a shown save dialog and chooses the file in it. */
	private static void answerSaveDialog(File f) throws Exception
	{
		// Polls every showing window up to 200 times 50 ms, about 10 s.
		for (int i = 0; i < 200; i++)
		{
			for (Window w : Window.getWindows())
			{
				JFileChooser fc = w.isShowing() ? find(w) : null;
				if (fc != null)
				{
					// The choice is made on the event thread; approving closes the chooser so the
					// save can go on.
					SwingUtilities.invokeAndWait(() -> {
						fc.setSelectedFile(f);
						fc.approveSelection();
					});
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no save dialog");
	}

	@Test
	public void saveSimulatorInputWritesTheInputAndSideFiles() throws Exception
	{
		MerlinData md = s_app.getData();
		SwingUtilities.invokeAndWait(() -> InfernoWriteMeshTest.buildModel(md));
		File out = new File(tmp.getRoot(), "run.txt");
		// The hook runs on its own thread because it blocks in the modal chooser until
		// answerSaveDialog replies; the null event works for this hook.
		Thread t = new Thread(() -> WriteMesh.UI_HOOK.actionPerformed(null));
		t.start();
		answerSaveDialog(out);
		// Waits up to 30 s, and the next line fails if the save is still running.
		t.join(30000);
		assertFalse(t.isAlive());
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("[nodes]\n0: \"A\" ") && text.contains("exit_door"));
		assertTrue(new File(tmp.getRoot(), "run_geom.txt").exists());
		assertTrue(new File(tmp.getRoot(), "run_views.txt").exists());
	}
}
