// Replacement for the simulator's data model type Tag: written from its callers.
package inferno.data2;

/**
 * A label occupants can be given and waited on; predefined tags are the simulator's own.
 */
public class Tag
{
	public String name, desc;
	public boolean predefined;

	public Tag(String name, String desc, boolean predefined)
	{
		this.name = name;
		this.desc = desc;
		this.predefined = predefined;
	}
}
