package merlin.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import merlin.data.MerlinData;

/**
 * Model files: a header (magic text and file version) followed by the Java serialization of the model's
 * saved fields (the public non-static, non-transient fields of MerlinData), by name. Fields a file lacks
 * keep a new model's value; classes upgrade older data in their readObject through
 * {@link MerlinOIS#isPrior}.
 */
public class MerlinIO
{
	private static final String MAGIC = "MERLIN";

	/** File versions; the number in the name is the one stored in the file. */
	public enum Version
	{
		VER_0001, VER_0004, VER_0007, VER_0021, VER_0022, VER_0105, VER_0120;

		public static final Version CURRENT = VER_0120;

		public int number()
		{
			return Integer.parseInt(name().substring(4));
		}
	}

	public static void write(MerlinData md, File f) throws IOException
	{
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f)))
		{
			write(md, out);
		}
	}

	public static void write(MerlinData md, OutputStream out) throws IOException
	{
		Map<String, Object> state = new LinkedHashMap<>();
		try
		{
			for (Field f : savedFields())
				state.put(f.getName(), f.get(md));
		}
		catch (IllegalAccessException e)
		{
			throw new IOException(e);
		}
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeUTF(MAGIC);
		dout.writeInt(Version.CURRENT.number());
		ObjectOutputStream oos = new ObjectOutputStream(dout);
		oos.writeObject(state);
		oos.flush();
	}

	/** Loads the file into md, replacing its model. */
	public static void read(MerlinData md, File f) throws IOException
	{
		try (InputStream in = new BufferedInputStream(new FileInputStream(f)))
		{
			read(md, in);
		}
		md.filename = f.getPath();
	}

	public static void read(MerlinData md, InputStream in) throws IOException
	{
		DataInputStream din = new DataInputStream(in);
		if (!MAGIC.equals(din.readUTF()))
			throw new IOException("Not a model file");
		int version = din.readInt();
		if (version > Version.CURRENT.number())
			throw new IOException("The file was written by a newer version (file version " + version + ")");
		Map<?, ?> state;
		try
		{
			state = (Map<?, ?>) new MerlinOIS(din, version).readObject();
		}
		catch (ClassNotFoundException | ClassCastException e)
		{
			throw new IOException("Cannot read the model: " + e, e);
		}
		md.reset();
		try
		{
			for (Field f : savedFields())
				if (f.getType().isInstance(state.get(f.getName())))
					f.set(md, state.get(f.getName()));
		}
		catch (IllegalAccessException e)
		{
			throw new IOException(e);
		}
		md.attach();
	}

	private static Iterable<Field> savedFields()
	{
		Map<String, Field> ans = new LinkedHashMap<>();
		for (Field f : MerlinData.class.getFields())
			if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0)
				ans.put(f.getName(), f);
		return ans.values();
	}
}
