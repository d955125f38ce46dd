/*
 * Finds the run's results file through RunInferno.outputFile with the suffix "_results". If the
 * file does not exist yet, it tells the user. Otherwise it starts the results viewer from the
 * install folder as a separate process, with the file as its argument and the file's folder as the
 * working directory. Errors are shown through data.ui.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Results &gt; Open Results: starts the separate results viewer (from the install folder) on the
 * results of the model's run.
 */
public class Behemoth extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new Behemoth(), Intl.intl("&Open Results,-,Open the results in the results viewer"));

	static final String EXE = "PathfinderResults.exe";

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		File results = RunInferno.outputFile(app, data, "_results");
		// A null file ends the action without a message.
		if (results == null)
			return;
		if (!results.exists())
		{
			data.ui(() -> app.error(Intl.intl("No Results"), String.format(Intl.intl("There are no results yet (run the simulation first): %s"), results.getPath())));
			return;
		}
		File exe = new File(app.getInstallDir(), EXE);
		try
		{
			// inheritIO sends the viewer's output to this program's console.
			new ProcessBuilder(exe.getAbsolutePath(), results.getPath()).directory(results.getParentFile()).inheritIO().start();
		}
		catch (IOException e)
		{
			data.ui(() -> app.error(Intl.intl("Results Error"), String.format(Intl.intl("Could not start the results viewer %s"), exe.getPath())));
		}
	}
}
