package merlin.data;

/**
 * How an imported object is treated when the model is generated from it.
 */
public enum ImportType
{
	FLOOR("Floor"),
	STAIR("Stair"),
	ESCALATOR("Escalator"),
	RAMP("Ramp"),
	MOVING_WALKWAY("Moving Walkway"),
	DOOR("Door"),
	OBSTRUCTION("Obstruction"),
	IGNORED("Ignored");

	/** Display name. */
	public final String name;

	ImportType(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
