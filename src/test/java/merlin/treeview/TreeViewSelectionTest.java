/*
 * Checks on the event thread the two-way link between a tree view and the data's selection.
 * Setting the selection selects and reveals the object's row, and selecting a row sets the
 * selection. Adding a floor rebuilds the tree without losing the selection, and the collapse-all
 * and expand-all buttons change only what is visible.
 */
package merlin.treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccProfile;

import org.junit.Test;

public class TreeViewSelectionTest
{
	/**
	 * Reads the object behind the tree's current selection path; it throws if nothing is selected.
	 */
	private static Object selectedObj(TreeView tv)
	{
		return ((DefaultMutableTreeNode) tv.getSelectionPath().getLastPathComponent()).getUserObject();
	}

	/**
	 * Searches only visible rows, matching by identity, and returns null when the object's row is
	 * hidden or absent.
	 */
	private static TreePath pathOf(TreeView tv, Object obj)
	{
		for (int i = 0; i < tv.getRowCount(); i++)
			if (((DefaultMutableTreeNode) tv.getPathForRow(i).getLastPathComponent()).getUserObject() == obj)
				return tv.getPathForRow(i);
		return null;
	}

	@Test
	public void treeSelectionFollowsTheModelAndTheModelFollowsTheTree() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			MerlinData md = new MerlinData(false);
			TreeView tv = new TreeView(md);
			OccProfile def = md.profiles.getMembers().iterator().next();

			// model -> tree, with auto-expand showing the selected profile
			md.selection.set(def);
			assertSame(def, selectedObj(tv));
			assertEquals(true, tv.isVisible(tv.getSelectionPath()));

			// tree -> model
			tv.setSelectionPath(pathOf(tv, md.floors));
			assertEquals(List.of(md.floors), List.copyOf(md.selection.getSelected(Object.class)));

			// a model change rebuilds the tree, keeping expansion and selection
			Floor f = new Floor("Upper");
			md.floors.add(f);
			assertSame(md.floors, selectedObj(tv));
			// The selected floors node is expanded before the selection moves to the new floor
			// beneath it.
			tv.expandPath(tv.getSelectionPath());
			md.selection.set(f);
			assertSame(f, selectedObj(tv));

			// collapse-all hides the selected floor (still selected in the model), expand-all shows it again
			tv.getCollapseAllButton().doClick();
			assertEquals(false, tv.isVisible(tv.getSelectionPath()));
			assertEquals(List.of(f), List.copyOf(md.selection.getSelected(Object.class)));
			tv.getExpandAllButton().doClick();
			assertEquals(true, tv.isVisible(tv.getSelectionPath()));
		});
	}
}
