package merlin.mv.tools;

import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * Receives the points picked in the 3D view while it is in point-pick mode (ModelView.startChoosingPoints).
 */
public interface IPointPickListener
{
	/** A point was picked; src is the model object under it (or null), p is null when nothing was hit. */
	void pointPicked(IMerlinGeomSrc src, UnitPoint3D p);

	/** Picking ended (stopChoosingPoints, or another listener took over). */
	void stopPicking();

	/** How a pick with the given cursor tool snaps, and which primitives it may report (null: any). */
	Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool ct);
}
