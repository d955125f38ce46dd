package merlin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Object stream of a model file; knows the file version, so readObject methods can upgrade older data.
 */
public class MerlinOIS extends ObjectInputStream
{
	private final int d_version;

	/** in is positioned after the file header; version is the number stored there. */
	public MerlinOIS(InputStream in, int version) throws IOException
	{
		super(in);
		d_version = version;
	}

	public int getVersion()
	{
		return d_version;
	}

	/** True when the stream was written before version v; false for other streams (copies made in memory). */
	public static boolean isPrior(ObjectInputStream ois, MerlinIO.Version v)
	{
		return ois instanceof MerlinOIS && ((MerlinOIS) ois).d_version < v.number();
	}
}
