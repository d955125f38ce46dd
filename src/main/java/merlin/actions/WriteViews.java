package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Tuple3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.camera.IViewObj;
import merlin.gui.guiUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

/**
 * File &gt; Write Views: writes the model's saved views (those holding a camera state) to a file for the
 * results viewer, one JSON object per line: name, eye, target and up.
 */
public class WriteViews extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new WriteViews(), Intl.intl("Write &Views...,-,Write the saved views to a file"));

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		File f = guiUtil.getSaveFile(app, data, MerlinPrefs.OPEN_DIR_PREF, data.getNewFilename("_views.txt"), "txt", Intl.intl("View Files"));
		if (f == null)
			return;
		try
		{
			writeInputFile(data, f.getAbsolutePath());
		}
		catch (IOException e)
		{
			guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), f.getAbsolutePath()), e);
		}
	}

	/** The saved views of the model (in the scene tree) that hold a camera state. */
	public static List<IViewObj> getViews(MerlinData data)
	{
		List<IViewObj> ans = new ArrayList<>();
		for (IViewObj v : data.sceneGeom.flatten(IViewObj.class))
			if (v.getCameraState() != null)
				ans.add(v);
		return ans;
	}

	@SuppressWarnings("unchecked")
	public static void writeInputFile(MerlinData data, String absPath) throws IOException
	{
		Collection<IViewObj> views;
		data.beginRead();
		try
		{
			views = getViews(data);
		}
		finally
		{
			data.endRead();
		}
		try (PrintWriter out = IOUtil.newPrintWriterUTF8(absPath))
		{
			for (IViewObj v : views)
			{
				CameraRecord c = v.getCameraState();
				JSONObject o = new JSONObject();
				o.put("name", v.getName());
				o.put("eye", json(c.eye));
				o.put("target", json(c.target));
				o.put("up", json(c.up));
				out.println(o.toJSONString());
			}
			if (out.checkError())
				throw new IOException("Could not write " + absPath);
		}
	}

	@SuppressWarnings("unchecked")
	private static JSONArray json(Tuple3d t)
	{
		JSONArray a = new JSONArray();
		a.add(t.x);
		a.add(t.y);
		a.add(t.z);
		return a;
	}
}
