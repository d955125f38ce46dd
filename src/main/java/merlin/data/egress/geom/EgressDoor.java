package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.util.Sets;

/**
 * A door: the opening between two room edges facing each other, closed off by a cap polygon. It joins the
 * two rooms, in one direction only when one-way.
 */
public class EgressDoor extends AEgressComp
{
	static final long serialVersionUID = 1L;

	public static final Object ONE_WAY = "EgressDoor.ONE_WAY";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, MerlinData.COLOR, ONE_WAY);
	/** Largest distance of a point taken as lying on a room edge. */
	private static final double TOL = 1e-6;

	private boolean d_oneWay;
	private EgressRoom d_room1, d_room2;
	/** The two room edges as their end points (kept as points so the door can be saved). */
	private Point3d[] d_edge1, d_edge2;
	private Point3d[] d_cap;

	public EgressDoor(String name, boolean oneWay, EgressRoom room1, EgressRoom room2, LineSeg3D edge1, LineSeg3D edge2, Point3d[] cap)
	{
		super(name, new Color(60, 180, 60));
		d_oneWay = oneWay;
		d_room1 = room1;
		d_room2 = room2;
		d_edge1 = new Point3d[] {edge1.p1, edge1.p2};
		d_edge2 = new Point3d[] {edge2.p1, edge2.p2};
		d_cap = cap;
	}

	/** The cap polygon closing the opening. */
	public Point3d[] getCap()
	{
		return d_cap;
	}

	/**
	 * The rooms the door joins: those given, else the model's rooms with an edge along the door's first and
	 * along its second room edge (a door with one edge has its room on the first). Either may be null: that
	 * side is outside.
	 */
	public EgressRoom[] getRooms()
	{
		EgressRoom[] ans = {d_room1, d_room2};
		if (getDomain() != null)
			for (EgressRoom r : ((MerlinData) getDomain()).floors.flatten(EgressRoom.class))
				for (Edge e : r.getModel().getEdges())
				{
					int s = side(e.v1.loc, e.v2.loc);
					if (s >= 0 && ans[s] == null)
						ans[s] = r;
				}
		return ans;
	}

	/**
	 * Which of the door's room edges (0 or 1) the segment a-b overlaps: it lies on the edge's line and shares
	 * more than a point with it (e.g. a room edge that holds the door's edge, or a part of it), or -1.
	 */
	public int side(Point3d a, Point3d b)
	{
		Point3d[][] edges = getEdges();
		Vector3d dir = new Vector3d();
		dir.sub(b, a);
		double len = dir.length();
		dir.scale(1 / len);
		for (int i = 0; i < 2; i++)
		{
			double[] t = new double[2];
			boolean onLine = true;
			for (int j = 0; j < 2; j++)
			{
				Vector3d v = new Vector3d();
				v.sub(edges[i][j], a);
				t[j] = v.dot(dir);
				v.scaleAdd(-t[j], dir, v);
				onLine &= v.length() < TOL;
			}
			if (onLine && Math.min(len, Math.max(t[0], t[1])) - Math.max(0, Math.min(t[0], t[1])) > TOL)
				return i;
		}
		return -1;
	}

	/** The room edges the door joins: [0] on the first room, [1] on the second, each as its two points. */
	public Point3d[][] getEdges()
	{
		return new Point3d[][] {d_edge1, d_edge2};
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object propID, T val)
	{
		if (propID != ONE_WAY)
			super.setProperty(propID, val);
		else if ((Boolean) val != d_oneWay)
		{
			d_oneWay = (Boolean) val;
			changedEvt(propID);
		}
	}

	@Override
	public Object getProperty(Object propID)
	{
		return propID == ONE_WAY ? d_oneWay : super.getProperty(propID);
	}

	@Override
	public void restoreFrom(Object snapshot)
	{
		if (!(snapshot instanceof EgressDoor))
			return;
		EgressDoor d = (EgressDoor) snapshot;
		pauseUpdates();
		setName(d.getName());
		d_oneWay = d.d_oneWay;
		d_room1 = d.d_room1;
		d_room2 = d.d_room2;
		d_edge1 = d.d_edge1;
		d_edge2 = d.d_edge2;
		d_cap = d.d_cap;
		d_color = d.d_color;
		changedEvt();
		resumeUpdates();
	}
}
