package merlin.data;

/**
 * Element of a {@link Composite}.
 */
public interface ICompElement extends IMerlinObj
{
	String getName();

	void setName(String name);

	Object clone();
}
