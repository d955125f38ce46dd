package merlin.actions;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

/**
 * File &gt; Screenshot: saves the 3D view panel, as shown, as a PNG image.
 */
public class Screenshot extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new Screenshot(), Intl.intl("Save Screens&hot...,-,Save an image of the 3D view"), UIHook.ON_UI_THREAD);

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		File f = guiUtil.getSaveFile(app, data, MerlinPrefs.OPEN_DIR_PREF, data.getNewFilename(".png"), "png", Intl.intl("PNG Images"));
		if (f == null)
			return;
		try
		{
			write(app.getModelView().getMainPanel(), f);
		}
		catch (IOException e)
		{
			guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), f.getAbsolutePath()), e);
		}
	}

	/** Paints the component into an image of its size and writes it to f as PNG (on the event thread). */
	public static void write(Component comp, File f) throws IOException
	{
		BufferedImage img = new BufferedImage(Math.max(1, comp.getWidth()), Math.max(1, comp.getHeight()), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try
		{
			comp.paintAll(g);
		}
		finally
		{
			g.dispose();
		}
		if (!ImageIO.write(img, "png", f))
			throw new IOException("No PNG writer");
	}
}
