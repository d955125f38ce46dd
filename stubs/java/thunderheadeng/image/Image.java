// Replacement for the maker's image library type Image: written from its callers.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

/** A raster image read and written with ImageIO; it serializes as PNG. */
public class Image implements Serializable
{
	private static final long serialVersionUID = 1L;
	private transient BufferedImage d_img;

	public Image(BufferedImage img)
	{
		d_img = img;
	}

	/** Reads an image file in any format ImageIO knows. */
	public Image(File f) throws IOException
	{
		d_img = ImageIO.read(f);
		if (d_img == null)
			throw new IOException("Unknown image format: " + f);
	}

	public void write(File f, String format) throws IOException
	{
		if (!ImageIO.write(d_img, format, f))
			throw new IOException("Cannot write image format " + format);
	}

	public BufferedImage getBufferedImage()
	{
		return d_img;
	}

	public int getWidth()
	{
		return d_img.getWidth();
	}

	public int getHeight()
	{
		return d_img.getHeight();
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(d_img, "png", b);
		out.writeObject(b.toByteArray());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		d_img = ImageIO.read(new ByteArrayInputStream((byte[]) in.readObject()));
	}
}
