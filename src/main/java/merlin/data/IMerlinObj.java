package merlin.data;

import java.io.Serializable;
import java.util.Set;
import java.util.function.Consumer;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Any object of the model. Properties are addressed by ID objects compared by identity.
 */
public interface IMerlinObj extends Serializable
{
	/** Returned by getProperty for an ID the object does not know. */
	Object NOT_SUPPORTED = "IMerlinObj.NOT_SUPPORTED";

	Set<Object> getPropTypes(int flags);

	<T> void setProperty(Object propID, T val);

	Object getProperty(Object propID);

	default boolean isVisible()
	{
		return true;
	}

	default void setVisible(boolean visible)
	{
	}

	/** Reports the object's pickable parts; nothing by default. */
	default void getAll(Consumer<Object> results, IIsectFilter filter)
	{
	}

	default void pickBox(IBoxCollector results, IIsectFilter filter, ConvexHull box)
	{
	}
}
