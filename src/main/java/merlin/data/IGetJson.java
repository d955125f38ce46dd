package merlin.data;

/**
 * Object written as one JSON object into the simulator input.
 */
public interface IGetJson
{
	String getJson();
}
