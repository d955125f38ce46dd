package merlin.builders;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.tools.IPointPickListener;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * The 3D view's drawing tool for planar shapes: the first picked point is a corner, the second the
 * opposite corner of an axis-aligned rectangle at the first point's height. The rectangle goes to the
 * plugged-in builder (on a worker thread, as a program operation); then drawing starts over.
 */
public class PlanarGeomBuilder implements IPointPickListener
{
	public interface IGeomBuilder
	{
		void build(MerlinData md, PlanarGeomBuilder b, IGeom geom);
	}

	private final MerlinData d_md;
	private final IGeomBuilder d_builder;
	private Point3d d_corner;

	public PlanarGeomBuilder(MerlinData md, IGeomBuilder b)
	{
		d_md = md;
		d_builder = b;
	}

	@Override
	public void pointPicked(IMerlinGeomSrc src, UnitPoint3D p)
	{
		if (p == null)
			return;
		Point3d q = p.getPoint3dValue(Geometry.LENGTH_UNIT);
		if (d_corner == null)
		{
			d_corner = q;
			return;
		}
		Point3d a = d_corner;
		d_corner = null;
		if (Math.abs(q.x - a.x) < 1e-6 || Math.abs(q.y - a.y) < 1e-6)
			return;
		// counter-clockwise seen from above
		double x0 = Math.min(a.x, q.x), x1 = Math.max(a.x, q.x), y0 = Math.min(a.y, q.y), y1 = Math.max(a.y, q.y);
		Quad face = new Quad(new Point3d(x0, y0, a.z), new Point3d(x1, y0, a.z), new Point3d(x1, y1, a.z), new Point3d(x0, y1, a.z));
		UIHook.run(null, "PlanarGeomBuilder", new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData data)
			{
				d_builder.build(d_md, PlanarGeomBuilder.this, face);
			}
		}, 0);
	}

	@Override
	public void stopPicking()
	{
		d_corner = null;
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool ct)
	{
		return new Pair<>(SnapMode.ANY, null);
	}
}
