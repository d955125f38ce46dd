/*
 * Drives a model view with synthetic left-button presses over a 4 by 4 square room on the active
 * floor. While point picking is on, each click should reach the listener as a world point in the
 * geometry length unit and leave the selection empty. After picking stops, the listener's flag is
 * set, a click on the room selects it, and a click elsewhere empties the selection. The anonymous
 * listener shares two local holders with the asserts: the list of picked points and a one-element
 * flag array.
 */
package merlin.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.tools.IPointPickListener;

import org.junit.Test;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

public class ModelViewPickTest
{
	/**
	 * Sends only a press, never a release; mods is OR-ed into the left-button mask so callers can
	 * add modifier keys.
	 */
	private static void click(Component c, int x, int y, int mods)
	{
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, mods | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void clicksReachThePickListenerOrElseSelect() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			MerlinData md = new MerlinData(false);
			Model m = new Model();
			m.addPolygonFace(0, new Plane3d(new Vector3d(0, 0, 1), new Point3d()), new Point3d(0, 0, 0), new Point3d(4, 0, 0),
					new Point3d(4, 4, 0), new Point3d(0, 4, 0));
			EgressRoom room = new EgressRoom("Room1", m);
			md.floors.getActive().add(room);
			ModelView mv = new ModelView(md, new MerlinColors());
			Component c = mv.getRenderComp();
			c.setSize(200, 200);

			List<Point3d> picked = new ArrayList<>();
			boolean[] stopped = new boolean[1];
			mv.startChoosingPoints(new IPointPickListener()
			{
				@Override
				public void pointPicked(IMerlinGeomSrc src, UnitPoint3D p)
				{
					picked.add(p.getPoint3dValue(Geometry.LENGTH_UNIT));
				}

				@Override
				public void stopPicking()
				{
					stopped[0] = true;
				}

				@Override
				public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool ct)
				{
					return new Pair<>(SnapMode.ANY, null);
				}
			});
			// 20 px per metre from the panel's centre, y upwards
			click(c, 140, 60, 0);
			// In the 200 by 200 panel the centre is 100,100, so x 140 is 40 px right and y 60 is
			// 40 px up, which at 20 px per metre gives (2, 2, 0).
			assertEquals(List.of(new Point3d(2, 2, 0)), picked);
			assertTrue(md.selection.getSelected(Object.class).isEmpty());
			// View > Reset Camera centres the room: the view's centre picks the room's centre
			mv.getMainMenu().getItem(0).doClick();
			click(c, 100, 100, 0);
			assertEquals(new Point3d(2, 2, 0), picked.get(1));

			mv.stopChoosingPoints();
			assertTrue(stopped[0]);
			// out of pick mode a click selects the room under it, and a click on nothing clears
			click(c, 140, 60, 0);
			// The list still holds only the two earlier picks, so this click bypassed the
			// listener.
			assertEquals(2, picked.size());
			assertTrue(md.selection.isSelected(room));
			click(c, 2, 2, 0);
			assertNull(md.selection.getSelected(Object.class).stream().findFirst().orElse(null));
		});
	}
}
