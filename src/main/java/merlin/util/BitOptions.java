package merlin.util;

/**
 * A set of option flags held as the bits of an int.
 */
public class BitOptions
{
	private final int d_bits;

	public BitOptions(int bits)
	{
		d_bits = bits;
	}

	/** True when every bit of flag is set. */
	public boolean get(int flag)
	{
		return (d_bits & flag) == flag;
	}
}
