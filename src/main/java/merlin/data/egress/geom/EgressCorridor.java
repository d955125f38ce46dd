package merlin.data.egress.geom;

import java.awt.Color;

import javax.vecmath.Point3d;


import thunderheadeng.geometry.objs.LineSeg;

/**
 * A ramp: a walkable strip between two end edges, outlined by a boundary polygon. Each end may lead to a door.
 */
public class EgressCorridor extends AEgressComp
{
	static final long serialVersionUID = 1L;

	protected EgressDoor d_fromDoor, d_toDoor;
	/** End edges as their two points (kept as points so the component can be saved). */
	protected Point3d[] d_from, d_to;
	protected Point3d[] d_boundary;

	public EgressCorridor(String name, EgressDoor fromDoor, EgressDoor toDoor, LineSeg from, LineSeg to, Point3d[] boundary)
	{
		super(name, new Color(190, 160, 90));
		d_fromDoor = fromDoor;
		d_toDoor = toDoor;
		d_from = new Point3d[] {from.p1, from.p2};
		d_to = new Point3d[] {to.p1, to.p2};
		d_boundary = boundary;
	}

	/** The walkable outline. */
	public Point3d[] getBoundary()
	{
		return d_boundary;
	}

	/** Puts back every field of the snapshot. */
	@Override
	public void restoreFrom(Object snapshot)
	{
		if (!getClass().isInstance(snapshot))
			return;
		EgressCorridor c = (EgressCorridor) snapshot;
		pauseUpdates();
		setName(c.getName());
		setColor(c.d_color);
		d_fromDoor = c.d_fromDoor;
		d_toDoor = c.d_toDoor;
		d_from = c.d_from;
		d_to = c.d_to;
		d_boundary = c.d_boundary;
		changedEvt();
		resumeUpdates();
	}
}
