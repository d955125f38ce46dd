package merlin.actions;

import java.io.File;
import java.io.IOException;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;

/**
 * File &gt; Save: writes the model to its file, asking for one when it has none.
 */
public class Save extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new Save(), Intl.intl("&Save,ctrl S,Save the model"));

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		saveToFile(app, data, false);
	}

	/** Saves the model, to a file the user picks when saveAs is set or it has none; true when it was saved. */
	public static boolean saveToFile(MerlinApp app, MerlinData data, boolean saveAs)
	{
		File f = data.filename == null ? null : new File(data.filename);
		if (saveAs || f == null)
			f = guiUtil.getSaveFile(app, data, MerlinPrefs.OPEN_DIR_PREF, data.getNewFilename("." + Open.EXT), Open.EXT, Open.DESC);
		if (f == null)
			return false;
		try
		{
			save(data, f);
			return true;
		}
		catch (IOException e)
		{
			guiUtil.showError(app, Intl.intl("Save Error"), String.format(Intl.intl("Could not save file: %s"), f.getPath()), e);
			return false;
		}
	}

	/** Writes the model to f, which becomes its file; the model is then unmodified. */
	public static void save(MerlinData data, File f) throws IOException
	{
		data.beginRead();
		try
		{
			MerlinIO.write(data, f);
		}
		finally
		{
			data.endRead();
		}
		data.filename = f.getPath();
		data.modified = false;
		data.getEvents().changed(data, MerlinData.MODIFIED_CHANGED);
	}
}
