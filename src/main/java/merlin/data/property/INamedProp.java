package merlin.data.property;

/**
 * A property descriptor with a display name, e.g. for listing the properties an edit changes.
 */
public interface INamedProp<T>
{
	String getDesc();
}
