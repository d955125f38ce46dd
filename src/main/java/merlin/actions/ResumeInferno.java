package merlin.actions;

import java.io.File;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Simulation &gt; Resume: starts the simulator again on the model's input file, from the snapshot its
 * stopped run last wrote.
 */
public class ResumeInferno extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new ResumeInferno(), Intl.intl("R&esume Simulation,-,Resume a stopped simulation"));

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		File snapshot = RunInferno.outputFile(app, data, "_snapshot.txt");
		if (snapshot == null)
			return;
		if (!snapshot.exists())
		{
			data.ui(() -> app.error(Intl.intl("Resume Simulation"), String.format(Intl.intl("There is no snapshot to resume from: %s"), snapshot.getPath())));
			return;
		}
		RunInferno.start(app, new File(data.getNewFilename(".txt")), true);
	}
}
