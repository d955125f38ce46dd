package merlin.data.egress.geom;

import thunderheadeng.geometry.nmt.Model;

/**
 * A component occupants can stand in, with its walkable surface as a model of faces.
 */
public interface IEgressOccupiable
{
	Model getModel();
}
