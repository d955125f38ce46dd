package merlin.treeview;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The model's groups and objects as a tree. Its selection is the model's selection, both ways; it is
 * rebuilt when the model changes, keeping what was expanded.
 */
@SuppressWarnings("serial")
public class TreeView extends JTree implements IEventObserver
{
	private final MerlinData d_data;
	private final DefaultMutableTreeNode d_root = new DefaultMutableTreeNode();
	private final Map<Object, DefaultMutableTreeNode> d_nodes = new IdentityHashMap<>();
	private final JToggleButton d_autoExpand = new JToggleButton(Intl.intl("Auto"), true);
	private final JButton d_collapseAll = new JButton(Intl.intl("Collapse"));
	private final JButton d_expandAll = new JButton(Intl.intl("Expand"));
	private boolean d_syncing;
	private volatile boolean d_queued;

	public TreeView(MerlinData data)
	{
		d_data = data;
		setModel(new DefaultTreeModel(d_root, true));
		setRootVisible(false);
		setShowsRootHandles(true);
		setExpandsSelectedPaths(false);
		d_autoExpand.setToolTipText(Intl.intl("Expand the tree to show selected objects"));
		d_autoExpand.addActionListener(e -> syncSelection(true));
		d_collapseAll.setToolTipText(Intl.intl("Collapse All"));
		d_collapseAll.addActionListener(e -> {
			// collapsing moves the tree's selection to the collapsed node: the model's selection stays
			d_syncing = true;
			for (int i = getRowCount() - 1; i >= 0; i--)
				collapseRow(i);
			d_syncing = false;
			syncSelection(false);
		});
		d_expandAll.setToolTipText(Intl.intl("Expand All"));
		d_expandAll.addActionListener(e -> {
			for (int i = 0; i < getRowCount(); i++)
				expandRow(i);
		});
		addTreeSelectionListener(e -> {
			if (d_syncing)
				return;
			List<Object> sel = new ArrayList<>();
			TreePath[] paths = getSelectionPaths();
			for (TreePath p : paths == null ? new TreePath[0] : paths)
				sel.add(((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject());
			d_syncing = true;
			try
			{
				d_data.selection.set(sel);
			}
			finally
			{
				d_syncing = false;
			}
		});
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (!SwingUtilities.isRightMouseButton(e))
					return;
				TreePath p = getPathForLocation(e.getX(), e.getY());
				if (p != null && !isPathSelected(p))
					setSelectionPath(p);
				JPopupMenu menu = MerlinApp.getContextMenu();
				if (menu.getComponentCount() > 0)
					menu.show(TreeView.this, e.getX(), e.getY());
			}
		});
		data.getEvents().addObserver(this);
		rebuild();
	}

	public JToggleButton getAutoExpandButton()
	{
		return d_autoExpand;
	}

	public JButton getCollapseAllButton()
	{
		return d_collapseAll;
	}

	public JButton getExpandAllButton()
	{
		return d_expandAll;
	}

	/** The model's trees, in the order they are shown. */
	private List<Composite<?>> roots()
	{
		List<Composite<?>> ans = new ArrayList<>(List.of(d_data.sceneGeom, d_data.floors, d_data.agents, d_data.elevators, d_data.behaviors,
						d_data.profiles, d_data.vehicleShapes, d_data.assistedEvacTeams, d_data.occGroupTypes, d_data.regions,
						d_data.occSources));
		if (MerlinApp.isDev())
			ans.add(d_data.json);
		if (System.getProperty("ex_enable_scripting") != null)
			ans.add(d_data.customScripts);
		return ans;
	}

	private void addNode(DefaultMutableTreeNode parent, Object obj)
	{
		// a behaviour's actions are edited with the behaviour, not shown as objects
		boolean group = obj instanceof Composite && !(obj instanceof Behavior);
		DefaultMutableTreeNode n = new DefaultMutableTreeNode(obj, group);
		d_nodes.put(obj, n);
		parent.add(n);
		if (group)
			for (Object m : ((Composite<?>) obj).getMembers())
				addNode(n, m);
	}

	/**
	 * Builds the nodes again from the model, keeping the expanded objects expanded. While a worker writes
	 * the model (it may be waiting for this thread), it tries again shortly, so the event thread never
	 * waits for the lock.
	 */
	private void rebuild()
	{
		if (!d_data.tryBeginRead())
		{
			if (!d_queued)
			{
				d_queued = true;
				Timer t = new Timer(20, e -> {
					d_queued = false;
					rebuild();
				});
				t.setRepeats(false);
				t.start();
			}
			return;
		}
		Set<Object> expanded = Collections.newSetFromMap(new IdentityHashMap<>());
		d_nodes.forEach((obj, n) -> {
			if (isExpanded(new TreePath(n.getPath())))
				expanded.add(obj);
		});
		d_syncing = true;
		d_nodes.clear();
		d_root.removeAllChildren();
		try
		{
			for (Composite<?> c : roots())
				addNode(d_root, c);
		}
		finally
		{
			d_data.endRead();
		}
		((DefaultTreeModel) getModel()).reload();
		d_nodes.forEach((obj, n) -> {
			if (expanded.contains(obj))
				expandPath(new TreePath(n.getPath()));
		});
		d_syncing = false;
		syncSelection(true);
	}

	/** Selects the nodes of the model's selected objects (and shows them when auto-expand is on). */
	private void syncSelection(boolean show)
	{
		List<TreePath> paths = new ArrayList<>();
		d_nodes.forEach((obj, n) -> {
			if (d_data.selection.isSelected(obj))
				paths.add(new TreePath(n.getPath()));
		});
		d_syncing = true;
		try
		{
			setSelectionPaths(paths.toArray(new TreePath[0]));
			if (show && d_autoExpand.isSelected())
				paths.forEach(p -> makeVisible(p));
		}
		finally
		{
			d_syncing = false;
		}
	}

	@Override
	public void update(Events e)
	{
		// the tree's own selection changes come back here; a worker's changes all reach the tree
		if (d_syncing && SwingUtilities.isEventDispatchThread())
			return;
		boolean selOnly = e.getAffectedChannels(Object.class).size() == e.getAffectedChannels(MerlinSelectionModel.class).size();
		if (SwingUtilities.isEventDispatchThread())
		{
			if (selOnly)
				syncSelection(true);
			else
				rebuild();
		}
		else if (!d_queued)
		{
			// events of a worker come in bursts: one rebuild after them
			d_queued = true;
			SwingUtilities.invokeLater(() -> {
				d_queued = false;
				rebuild();
			});
		}
	}
}
