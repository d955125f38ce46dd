package merlin.data.egress.agents;

import java.io.Serializable;

/**
 * A 3D model that occupants can be drawn with.
 */
public interface IAvatar extends Serializable
{
	String getName();
}
