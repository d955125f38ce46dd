package merlin.data.egress.geom;

import java.awt.Color;

import merlin.data.ICompElement;
import merlin.data.IRestorable;

/**
 * A component of the egress model on a floor: room, door, stair or ramp.
 */
public interface IEgressComp extends ICompElement, IRestorable
{
	Color getColor();

	/** 0 (clear) to 1 (opaque). */
	double getOpacity();
}
