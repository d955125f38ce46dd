package merlin.data;

/**
 * Gives default names for new objects.
 */
public interface INameGenerator
{
	/** The name offered next. */
	String getCurrentName();

	/** Moves on to the next name. */
	void nextName();

	/** Returns the current name; moves on unless peek is set. */
	default String nextName(boolean peek)
	{
		String name = getCurrentName();
		if (!peek)
			nextName();
		return name;
	}
}
