/*
 * Runs checks against one application instance, created once on the event thread before any test.
 * The tests share its data, tree view and model view, so a later test sees whatever an earlier one
 * added. Right-clicks are sent as popup-trigger presses, and the opened popup is read back from
 * the menu selection manager. The occupant test lays a square room on the active floor, resets the
 * camera, turns on the Add Occupant tool and clicks the view's centre.
 */
package merlin.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.actions.NewObject;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.treeview.TreeView;

import org.junit.BeforeClass;
import org.junit.Test;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;

/**
 * The views in the running program. Its start is left as it is (the licence check waits in its
 * refusing dialog while these tests run on the event thread).
 */
public class ViewsAppTest
{
	/**
	 * Returns the first element of the selected menu path, taken as the popup the press opened, or
	 * null when nothing opened. The path is then cleared so the next right-click starts from an
	 * empty path.
	 */
	private static JPopupMenu rightClick(Component c, int x, int y)
	{
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		MenuSelectionManager.defaultManager().clearSelectedPath();
		return path.length == 0 ? null : (JPopupMenu) path[0];
	}

	/**
	 * True only if the menu has a direct child item whose action is the given object, compared by
	 * identity; a null menu gives false.
	 */
	private static boolean holds(JPopupMenu menu, Object hook)
	{
		return menu != null && Arrays.stream(menu.getComponents()).anyMatch(c -> c instanceof JMenuItem && ((JMenuItem) c).getAction() == hook);
	}

	private static MerlinApp s_app;

	@BeforeClass
	public static void start() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> s_app = new MerlinApp(new String[0]));
	}

	@Test
	public void rightClickInTreeAndViewShowsTheSelectionsContextMenu() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			MerlinData md = s_app.getData();
			TreeView tv = s_app.getTreeView();
			int row = 0;
			// Walks the visible rows from the top, so the profiles node must be among them, or
			// getPathForRow returns null and the cast chain fails.
			while (((DefaultMutableTreeNode) tv.getPathForRow(row).getLastPathComponent()).getUserObject() != md.profiles)
				row++;
			Rectangle r = tv.getRowBounds(row);
			// the profiles node is selected by the click, and its menu offers a new profile
			JPopupMenu menu = rightClick(tv, r.x + 2, r.y + 2);
			assertTrue(md.selection.isSelected(md.profiles));
			assertTrue(holds(menu, NewObject.UI_HOOK_PROFILE));

			// a right-click on nothing in the view keeps the selection and opens the same menu
			Component view = s_app.getModelView().getRenderComp();
			assertTrue(holds(rightClick(view, 5, 5), NewObject.UI_HOOK_PROFILE));
		});
	}

	@Test
	public void addOccupantToolPlacesAnOccupantWhereTheViewIsClicked() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			MerlinData md = s_app.getData();
			Model m = new Model();
			m.addPolygonFace(0, new Plane3d(new Vector3d(0, 0, 1), new Point3d()), new Point3d(0, 0, 0), new Point3d(4, 0, 0),
					new Point3d(4, 4, 0), new Point3d(0, 4, 0));
			md.floors.getActive().add(new EgressRoom("Room1", m));
			ModelView mv = s_app.getModelView();
			Component view = mv.getRenderComp();
			view.setSize(200, 200);
			JMenu vm = mv.getMainMenu();
			vm.getItem(0).doClick(); // Reset Camera: the room's centre is at the view's centre
			// Items are matched by their text, and null entries such as separators are skipped;
			// every item labelled Add Occupant is clicked.
			for (int i = 0; i < vm.getItemCount(); i++)
				if (vm.getItem(i) != null && "Add Occupant".equals(vm.getItem(i).getText()))
					vm.getItem(i).doClick();
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 100, 100, 1, false, MouseEvent.BUTTON1));
			mv.stopChoosingPoints();

			Collection<EgressAgent> agents = md.agents.flatten(EgressAgent.class);
			assertEquals(1, agents.size());
			EgressAgent a = agents.iterator().next();
			// The occupant must land within 1e-6 of the room's centre, the point under the view's
			// centre after the reset.
			assertEquals(0, a.getLocation().distance(new Point3d(2, 2, 0)), 1e-6);
			assertTrue(md.selection.isSelected(a));
			// One undo removes the occupant, so the placement must count as a single undo step.
			Undo.undo(md);
			assertTrue(md.agents.flatten(EgressAgent.class).isEmpty());
		});
	}
}
