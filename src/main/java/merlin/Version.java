package merlin;

/**
 * Program name and build constants.
 */
public class Version
{
	public static final String BASE_TITLE = "Pathfinder";
	public static final String FULL_NAME = BASE_TITLE + " 2019.1";
	/** Bitness of the running Java VM, e.g. "64-bit". */
	public static final String BITS = System.getProperty("sun.arch.data.model", "64") + "-bit";
}
