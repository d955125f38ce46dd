package merlin.data;

/**
 * A team of occupants that assists others to evacuate (a library object of the model).
 */
public class AssistedEvacTeam extends NamedMerlinObj implements ICompElement, IRestorable
{
	static final long serialVersionUID = 1L;

	public static final Object PROP_NAME = NAME;

	public AssistedEvacTeam()
	{
		super("");
	}
}
