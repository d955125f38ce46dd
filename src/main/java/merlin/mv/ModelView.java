package merlin.mv;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.PlanarGeomBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.builders.RoomGeomBuilder.BooleanOp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.tools.AgentDropTool;
import merlin.mv.tools.IPointPickListener;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IResponder;
import thunderheadeng.util.Pair;

/**
 * The model view. With the renderer stand-in it shows the active floor seen from the top (rooms as
 * outlines, occupants as dots) through a top camera; points come from the stand-in's picking
 * (CursorTool). A click selects what is under it, or, in point-pick mode (the view's tools, or a
 * caller's listener), passes the picked point to the pick listener. Right-click opens the context menu.
 */
public class ModelView implements IEventObserver
{
	/** Event key: fit the camera to the model (here: the active floor's rooms). */
	public static final Object EVT_RESET_CAMERAS = "ModelView.EVT_RESET_CAMERAS";

	/** Height (m) of the eye above the view centre at zoom 1; zooming in brings the eye down. */
	private static final double EYE_HEIGHT = 50;

	/** Radius (m) around an occupant's location that picks it. */
	private static final double AGENT_RADIUS = 0.25;

	private final MerlinData d_data;
	private final MerlinColors d_colors;
	private final ViewPanel d_view = new ViewPanel();
	private final JPanel d_panel = new JPanel(new BorderLayout());
	private final List<Action> d_tools = new ArrayList<>();
	private IPointPickListener d_picker;
	private Point3d d_lastPick;
	/** The top camera: the world point at the view's centre and the zoom over the stand-in picking's scale. */
	private double d_camX, d_camY, d_zoom = 1;
	private volatile boolean d_fitPending;

	public ModelView(MerlinData data, MerlinColors colors)
	{
		d_data = data;
		d_colors = colors;
		d_view.setName("ModelView.view");
		d_view.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				d_view.requestFocusInWindow();
				if (SwingUtilities.isRightMouseButton(e))
					showContextMenu(e);
				else if (SwingUtilities.isLeftMouseButton(e))
					clicked(e);
			}
		});
		d_tools.add(new ToolAction(Intl.intl("Select"), null));
		IResponder<String> ask = (title, text, def, opts) -> {
			int i = JOptionPane.showOptionDialog(d_view, text, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, opts, def);
			return i < 0 ? def : opts[i];
		};
		d_tools.add(new ToolAction(Intl.intl("Draw Room"), () -> new PlanarGeomBuilder(d_data, new RoomGeomBuilder(BooleanOp.ADD, ask))));
		d_tools.add(new ToolAction(Intl.intl("Subtract Room Area"), () -> new PlanarGeomBuilder(d_data, new RoomGeomBuilder(BooleanOp.SUBTRACT, ask))));
		d_tools.add(new ToolAction(Intl.intl("Add Occupant"), () -> new AgentDropTool(d_data, d_view)));
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		for (Action a : d_tools)
			tb.add(new JToggleButton(a));
		showTool(d_tools.get(0));
		d_panel.add(tb, BorderLayout.NORTH);
		d_panel.add(d_view, BorderLayout.CENTER);
		data.getEvents().addObserver(this);
	}

	public JComponent getMainPanel()
	{
		return d_panel;
	}

	/** The component that draws the view and takes the mouse. */
	public Component getRenderComp()
	{
		return d_view;
	}

	/** The View menu: reset the camera and choose the view's tool. */
	public JMenu getMainMenu()
	{
		JMenu vm = new JMenu(Intl.intl("View"));
		vm.setMnemonic('V');
		vm.add(new JMenuItem(new AbstractAction(Intl.intl("Reset Camera"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				d_data.getEvents().changed(d_data, EVT_RESET_CAMERAS);
			}
		}));
		vm.addSeparator();
		for (Action a : d_tools)
			vm.add(new JRadioButtonMenuItem(a));
		return vm;
	}

	/** Warns of known graphics-driver problems. The stand-in view draws with Java2D and uses no driver, so none applies. */
	public void showIntelWarning()
	{
	}

	/** Stores the view's own settings; the stand-in view has none (its camera belongs to the model's views, its colours are stored by MerlinApp). */
	public void savePreferences()
	{
	}

	/** Puts the view in point-pick mode: clicks go to l until stopChoosingPoints or another listener takes over. */
	public void startChoosingPoints(IPointPickListener l)
	{
		stopChoosingPoints();
		showTool(null);
		d_picker = l;
	}

	public void stopChoosingPoints()
	{
		IPointPickListener l = d_picker;
		d_picker = null;
		d_lastPick = null;
		if (l != null)
			l.stopPicking();
		showTool(d_tools.get(0));
		d_view.repaint();
	}

	/** Shows t as the chosen tool in the toolbar and the View menu. */
	private void showTool(Action t)
	{
		for (Action a : d_tools)
			a.putValue(Action.SELECTED_KEY, a == t);
	}

	@Override
	public void update(Events e)
	{
		if (e.getEvents(MerlinData.class).getKeys().contains(EVT_RESET_CAMERAS))
			d_fitPending = true;
		// a new or opened model ends the tool, which works on the old model's objects
		if (d_picker != null && e.getEvents(MerlinData.class).getKeys().contains(MerlinData.MODEL_RESET))
			SwingUtilities.invokeLater(this::stopChoosingPoints);
		d_view.repaint();
	}

	/** The current camera: the eye above the view centre on the active floor, looking down, y up. */
	public CameraRecord getCamera()
	{
		fitCamera();
		Point3d target = new Point3d(d_camX, d_camY, floorZ());
		return new CameraRecord(new Point3d(d_camX, d_camY, target.z + EYE_HEIGHT / d_zoom), target, new Vector3d(0, 1, 0));
	}

	/** Moves the view to the camera: its target at the centre, zoomed by the eye's distance. */
	public void setCamera(CameraRecord c)
	{
		d_fitPending = false;
		d_camX = c.target.x;
		d_camY = c.target.y;
		double dist = c.eye.distance(c.target);
		d_zoom = dist > 0 ? EYE_HEIGHT / dist : 1;
		d_view.repaint();
	}

	/** After a camera reset: centres the active floor's rooms in the view and zooms to show them all. */
	private void fitCamera()
	{
		if (!d_fitPending || d_view.getWidth() == 0)
			return;
		d_fitPending = false;
		double x0 = Double.POSITIVE_INFINITY, y0 = x0, x1 = -x0, y1 = -x0;
		for (EgressRoom r : rooms())
			for (Edge ed : r.getModel().getEdges())
				for (Point3d p : new Point3d[] { ed.v1.loc, ed.v2.loc })
				{
					x0 = Math.min(x0, p.x);
					y0 = Math.min(y0, p.y);
					x1 = Math.max(x1, p.x);
					y1 = Math.max(y1, p.y);
				}
		boolean empty = x0 > x1;
		d_camX = empty ? 0 : (x0 + x1) / 2;
		d_camY = empty ? 0 : (y0 + y1) / 2;
		d_zoom = empty ? 1 : 0.9 * Math.min(d_view.getWidth() / Math.max(x1 - x0, 1e-3), d_view.getHeight() / Math.max(y1 - y0, 1e-3)) / CursorTool.PIXELS_PER_UNIT;
	}

	/** The point on the active floor under the view's pixel (x, y): the stand-in's pick, through the camera. */
	private Point3d pick(int x, int y)
	{
		fitCamera();
		int w = d_view.getWidth(), h = d_view.getHeight();
		double cx = w / 2.0 + d_camX * CursorTool.PIXELS_PER_UNIT + (x - w / 2.0) / d_zoom;
		double cy = h / 2.0 - d_camY * CursorTool.PIXELS_PER_UNIT + (y - h / 2.0) / d_zoom;
		return CursorTool.pick(d_view, (int) Math.round(cx), (int) Math.round(cy), floorZ());
	}

	private double floorZ()
	{
		Floor f = d_data.floors.getActive();
		return f == null ? 0 : f.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
	}

	private List<EgressRoom> rooms()
	{
		Floor f = d_data.floors.getActive();
		List<EgressRoom> ans = new ArrayList<>();
		if (f != null)
			for (EgressRoom r : f.flatten(EgressRoom.class))
				if (r.isVisible())
					ans.add(r);
		return ans;
	}

	/** The visible occupants standing in the active floor's rooms. */
	private List<EgressAgent> agents(List<EgressRoom> rooms)
	{
		List<EgressAgent> ans = new ArrayList<>();
		for (EgressAgent a : d_data.agents.flatten(EgressAgent.class))
			if (a.isVisible() && rooms.stream().anyMatch(r -> r.isWalkable(a.getLocation())))
				ans.add(a);
		return ans;
	}

	/** The occupant or room of the active floor under p, or null. */
	private IMerlinObj objectAt(Point3d p)
	{
		List<EgressRoom> rooms = rooms();
		for (EgressAgent a : agents(rooms))
			if (Math.hypot(a.getLocation().x - p.x, a.getLocation().y - p.y) <= AGENT_RADIUS)
				return a;
		return rooms.stream().filter(r -> r.isWalkable(p)).findFirst().orElse(null);
	}

	private void clicked(MouseEvent e)
	{
		Point3d p = pick(e.getX(), e.getY());
		IPointPickListener l = d_picker;
		if (l != null)
		{
			Pair<SnapMode, IIsectFilter> snap = l.getSnapInfo(new CursorTool());
			IMerlinObj hit = objectAt(p);
			IMerlinGeomSrc src = hit instanceof IMerlinGeomSrc && (snap.v2 == null || snap.v2.accept(GeomType.FACE)) ? (IMerlinGeomSrc) hit : null;
			d_lastPick = p;
			d_view.repaint();
			l.pointPicked(src, new UnitPoint3D(p.x, p.y, p.z, Geometry.LENGTH_UNIT));
			return;
		}
		IMerlinObj hit = objectAt(p);
		if (e.isControlDown())
		{
			if (hit != null && d_data.selection.isSelected(hit))
				d_data.selection.remove(hit);
			else if (hit != null)
				d_data.selection.selectAll(List.of(hit));
		}
		else if (hit == null)
			d_data.selection.clear();
		else
			d_data.selection.set(hit);
	}

	private void showContextMenu(MouseEvent e)
	{
		IMerlinObj hit = objectAt(pick(e.getX(), e.getY()));
		if (hit != null && !d_data.selection.isSelected(hit))
			d_data.selection.set(hit);
		JPopupMenu menu = MerlinApp.getContextMenu();
		if (menu.getComponentCount() > 0)
			menu.show(d_view, e.getX(), e.getY());
	}

	/** A tool of the view: choosing it starts its pick listener (none: plain selection). */
	private class ToolAction extends AbstractAction
	{
		private final Supplier<IPointPickListener> d_listener;

		ToolAction(String name, Supplier<IPointPickListener> listener)
		{
			super(name);
			d_listener = listener;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (d_listener == null)
				stopChoosingPoints();
			else
			{
				startChoosingPoints(d_listener.get());
				showTool(this);
			}
		}
	}

	/** Draws the active floor from the top, through the camera. */
	@SuppressWarnings("serial")
	private class ViewPanel extends JPanel
	{
		private int px(double x)
		{
			return (int) Math.round(getWidth() / 2.0 + (x - d_camX) * CursorTool.PIXELS_PER_UNIT * d_zoom);
		}

		private int py(double y)
		{
			return (int) Math.round(getHeight() / 2.0 - (y - d_camY) * CursorTool.PIXELS_PER_UNIT * d_zoom);
		}

		@Override
		protected void paintComponent(Graphics g0)
		{
			Graphics2D g = (Graphics2D) g0;
			g.setColor(d_colors.background);
			g.fillRect(0, 0, getWidth(), getHeight());
			// while a worker writes the model (it may be waiting for this thread), the model is drawn once it is done
			if (!d_data.tryBeginRead())
			{
				repaint(20);
				return;
			}
			try
			{
				fitCamera();
				List<EgressRoom> rooms = rooms();
				for (EgressRoom r : rooms)
				{
					boolean sel = d_data.selection.isSelected(r);
					g.setColor(sel ? d_colors.selection : r.getColor() == null ? Color.GRAY : r.getColor());
					g.setStroke(new BasicStroke(sel ? 3 : 1));
					for (Edge ed : r.getModel().getEdges())
						g.drawLine(px(ed.v1.loc.x), py(ed.v1.loc.y), px(ed.v2.loc.x), py(ed.v2.loc.y));
				}
				int d = (int) Math.max(3, Math.round(2 * AGENT_RADIUS * CursorTool.PIXELS_PER_UNIT * d_zoom));
				for (EgressAgent a : agents(rooms))
				{
					g.setColor(d_data.selection.isSelected(a) ? d_colors.selection : Color.DARK_GRAY);
					g.fillOval(px(a.getLocation().x) - d / 2, py(a.getLocation().y) - d / 2, d, d);
				}
			}
			finally
			{
				d_data.endRead();
			}
			if (d_picker != null && d_lastPick != null)
			{
				g.setColor(d_colors.pick);
				g.drawLine(px(d_lastPick.x) - 5, py(d_lastPick.y), px(d_lastPick.x) + 5, py(d_lastPick.y));
				g.drawLine(px(d_lastPick.x), py(d_lastPick.y) - 5, px(d_lastPick.x), py(d_lastPick.y) + 5);
			}
		}
	}
}
