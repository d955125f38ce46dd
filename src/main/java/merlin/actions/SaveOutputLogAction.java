package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.gui.OutputLog;

/**
 * Help &gt; Save Output Log: saves a copy of the program's captured output (the output log) to a file the
 * user picks.
 */
public class SaveOutputLogAction extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new SaveOutputLogAction(), Intl.intl("Save Output &Log...,-,Save the program's output log to a file"));

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		File log = OutputLog.getFile();
		if (log == null || !log.isFile())
		{
			guiUtil.showError(app, Intl.intl("Save Output Log"), Intl.intl("No output has been captured."), new IOException(String.valueOf(log)));
			return;
		}
		File f = guiUtil.getSaveFile(app, data, MerlinPrefs.OPEN_DIR_PREF, log.getName(), "log", Intl.intl("Log Files"));
		if (f == null)
			return;
		try
		{
			save(f);
		}
		catch (IOException e)
		{
			guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), f.getAbsolutePath()), e);
		}
	}

	/** Copies the output captured so far to f. */
	public static void save(File f) throws IOException
	{
		System.out.flush();
		System.err.flush();
		Files.copy(OutputLog.getFile().toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
