/*
 * Places an occupant at each point the view picks: pointPicked sets the dropper's location under
 * the model's read lock, then creates and adds the occupant if the dropper allows it, or beeps
 * otherwise. A null point is ignored.
 */
package merlin.mv.tools;

import java.awt.Component;
import java.awt.Toolkit;

import merlin.builders.AgentDropper;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * The view's occupant tool: each picked point places a new occupant there (through AgentDropper),
 * when an occupant fits; otherwise it beeps.
 */
public class AgentDropTool implements IPointPickListener
{
	private final MerlinData d_data;
	private final AgentDropper d_dropper;
	private final Component d_parent;

	public AgentDropTool(MerlinData data, Component parent)
	{
		d_data = data;
		d_dropper = new AgentDropper(data);
		d_parent = parent;
	}

	@Override
	public void pointPicked(IMerlinGeomSrc src, UnitPoint3D p)
	{
		if (p == null)
			return;
		d_data.beginRead();
		try
		{
			d_dropper.setLocation(p);
		}
		finally
		{
			d_data.endRead();
		}
		// The check and the creation run only after the read lock has been released.
		if (d_dropper.canCreate())
			d_dropper.createAndAddAgent(d_parent);
		else
			Toolkit.getDefaultToolkit().beep();
	}

	@Override
	public void stopPicking()
	{
		d_data.getEvents().removeObserver(d_dropper);
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool ct)
	{
		// With no filter, ModelView reports any room under the click as src.
		return new Pair<>(SnapMode.ANY, null);
	}
}
