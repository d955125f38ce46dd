package merlin.actions;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.image.RasterImage;
import merlin.geom.Geometry;
import merlin.gui.guiUtil;

import thunderheadeng.image.Image;

/**
 * Model &gt; Add Background Image: reads an image file and lays it on the active floor, its lower left
 * corner at the origin and its width as entered, as one undo step.
 */
public class AddBGImage extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new AddBGImage(), Intl.intl("Add Background &Image...,-,Add a background image from an image file"));

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		File f = guiUtil.getOpenFile(app, data, MerlinPrefs.OPEN_DIR_PREF, new String[] { "png", "PNG Image", "jpg", "JPEG Image", "gif", "GIF Image", "bmp", "Bitmap Image" });
		if (f == null)
			return;
		Image img;
		try
		{
			img = new Image(f);
		}
		catch (IOException e)
		{
			guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not read image: %s"), f.getAbsolutePath()), e);
			return;
		}
		String w = data.ui(() -> (String) JOptionPane.showInputDialog(app.getMainFrame(), Intl.intl("Width of the image (m):"), Intl.intl("Add Background Image"),
						JOptionPane.PLAIN_MESSAGE, null, null, String.valueOf(img.getWidth() / 100.0)));
		try
		{
			if (w != null)
				addImage(data, f.getName(), img, Double.parseDouble(w.trim()));
		}
		catch (NumberFormatException e)
		{
			data.ui(() -> thunderheadeng.gui.guiDialog.showInvalidEntryMessage(app.getMainFrame(), Intl.intl("Enter a positive width.")));
		}
	}

	/** Adds the image, width metres wide, on the active floor (lower left at the origin), as one undo step, and selects it. */
	public static RasterImage addImage(MerlinData data, String name, Image img, double width)
	{
		if (!(width > 0))
			throw new NumberFormatException();
		Floor f = data.floors.getActive();
		Matrix4d m = new Matrix4d();
		m.set(width / img.getWidth(), new Vector3d(0, 0, f == null ? 0 : f.getWorkingZ().getValue(Geometry.LENGTH_UNIT)));
		RasterImage ri = new RasterImage(name, img);
		ri.setLWXform(m);
		data.beginWrite();
		try
		{
			Undo.begin(Intl.intl("Add Background Image"));
			try
			{
				AddObject.add(data, data.sceneGeom, 0, ri);
			}
			finally
			{
				Undo.end(data);
			}
			data.selection.set(ri);
		}
		finally
		{
			data.endWrite();
		}
		return ri;
	}
}
