package merlin.data.egress.agents;

import merlin.Intl;

/**
 * The avatar that draws the occupant's own shape (cylinder or vehicle polygon).
 */
public final class ShapeAvatar implements IAvatar
{
	static final long serialVersionUID = 1L;

	public static final ShapeAvatar INSTANCE = new ShapeAvatar();

	private ShapeAvatar()
	{
	}

	@Override
	public String getName()
	{
		return Intl.intl("Shape");
	}

	private Object readResolve()
	{
		return INSTANCE;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
