package merlin.actions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;
import merlin.mv.ModelView;

/**
 * File &gt; Open: asks for a model file (after offering to save the changes) and loads it in place of
 * the model.
 */
public class Open extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new Open(), Intl.intl("&Open...,ctrl O,Open a model file"));

	/** Extension and description of model files, as the file choosers take them. */
	public static final String EXT = "pth";
	public static final String DESC = Intl.intl("Model Files");

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		if (!data.ui(() -> app.promptSaveIfModified()))
			return;
		File f = guiUtil.getOpenFile(app, data, MerlinPrefs.OPEN_DIR_PREF, new String[] { EXT, DESC });
		if (f != null)
			open(app, data, f.getPath());
	}

	/**
	 * Loads the model file into data (unmodified, titled by the file) and, with the preference "Create
	 * Backup on Open", copies the file to path.bak. When the file can't be read, tells the user and returns
	 * false; a failed backup copy is told once the model is loaded and reset.
	 */
	public static boolean open(MerlinApp app, MerlinData data, String path)
	{
		Exception failed = null;
		data.beginWrite();
		try
		{
			MerlinIO.read(data, new File(path));
			data.modified = false;
			data.getEvents().changed(data, MerlinData.MODEL_RESET, MerlinData.MODIFIED_CHANGED, ModelView.EVT_RESET_CAMERAS);
		}
		catch (Exception e)
		{
			failed = e;
		}
		finally
		{
			data.endWrite();
		}
		// the messages wait for the event thread, so they come with the lock released
		if (failed != null)
		{
			guiUtil.showError(app, Intl.intl("Open Error"), String.format(Intl.intl("Could not open file: %s"), path), failed);
			return false;
		}
		if (MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN))
			try
			{
				Files.copy(Paths.get(path), Paths.get(path + ".bak"), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (Exception e)
			{
				guiUtil.showError(app, Intl.intl("Open Error"), String.format(Intl.intl("Could not create the backup copy: %s.bak"), path), e);
			}
		return true;
	}
}
