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
	 * Backup on Open", copies the file to path.bak; on failure tells the user and returns false.
	 */
	public static boolean open(MerlinApp app, MerlinData data, String path)
	{
		data.beginWrite();
		try
		{
			MerlinIO.read(data, new File(path));
			data.modified = false;
			if (MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN))
				Files.copy(Paths.get(path), Paths.get(path + ".bak"), StandardCopyOption.REPLACE_EXISTING);
			data.getEvents().changed(data, MerlinData.MODEL_RESET, MerlinData.MODIFIED_CHANGED, ModelView.EVT_RESET_CAMERAS);
			return true;
		}
		catch (Exception e)
		{
			guiUtil.showError(app, Intl.intl("Open Error"), String.format(Intl.intl("Could not open file: %s"), path), e);
			return false;
		}
		finally
		{
			data.endWrite();
		}
	}
}
