/*
 * Adds step rise and run to a corridor and gives stairs their own colour after the corridor
 * constructor has set the ramp colour.
 */
package merlin.data.egress.geom;

import java.awt.Color;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.units.UnitDouble;

/**
 * A stair: a corridor with steps of the given rise and run.
 */
public class EgressStair extends EgressCorridor
{
	static final long serialVersionUID = 1L;

	private UnitDouble d_rise, d_run;

	public EgressStair(String name, EgressDoor fromDoor, EgressDoor toDoor, LineSeg from, LineSeg to, UnitDouble rise,
			UnitDouble run, Point3d[] boundary)
	{
		super(name, fromDoor, toDoor, from, to, boundary);
		d_rise = rise;
		d_run = run;
		// This runs after super, so it replaces the corridor's colour through setColor.
		setColor(new Color(120, 150, 200));
	}

	public UnitDouble getRise()
	{
		return d_rise;
	}

	public UnitDouble getRun()
	{
		return d_run;
	}

	@Override
	public void restoreFrom(Object snapshot)
	{
		if (!(snapshot instanceof EgressStair))
			return;
		d_rise = ((EgressStair) snapshot).d_rise;
		d_run = ((EgressStair) snapshot).d_run;
		// Rise and run are set before the corridor restore, so its closing change event covers
		// them too; a snapshot that is not a stair changes nothing.
		super.restoreFrom(snapshot);
	}
}
