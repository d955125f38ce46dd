package merlin.data.egress.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.data.Composite;
import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;

/**
 * A room: a walkable surface made of faces. Edges in group 1 are its boundary (walls).
 */
public class EgressRoom extends AEgressComp implements IEgressOccupiable
{
	static final long serialVersionUID = 1L;

	public static final Object MODEL = "EgressRoom.MODEL";

	/** Largest height of a point above or below the floor surface that still counts as on it. */
	private static final double WALK_TOL = 0.01;

	private Model d_model;

	public EgressRoom(String name, Model model)
	{
		super(name, new Color(200, 200, 200));
		d_model = model;
	}

	/**
	 * Tidies the rooms among the components (see {@link RoomUtil#cleanup}) and splits each into its
	 * connected pieces; new pieces join the room's group after it, with new names and colours.
	 */
	public static void cleanup(MerlinData md, Collection<? extends IEgressComp> comps)
	{
		for (IEgressComp c : comps)
		{
			if (!(c instanceof EgressRoom))
				continue;
			EgressRoom room = (EgressRoom) c;
			room.setModel(RoomUtil.cleanup(room.getModel(), RoomUtil.CLEANUP_ALL, e -> false));
			List<EgressRoom> parts = room.separate();
			if (parts.size() < 2)
				continue;
			Object parent = md.hierarchy.getParent(room);
			if (parent instanceof Composite)
			{
				Composite<?> group = (Composite<?>) parent;
				int ix = group.indexOf(room);
				for (int i = 1; i < parts.size(); i++)
					group.add(ix + i, parts.get(i));
			}
			RoomUtil.assignSeparatedProps(parts, md.roomNameGen);
		}
	}

	/**
	 * Splits the room into its connected pieces (never across a boundary edge). This room keeps the first
	 * piece; the others are copies of it holding the remaining pieces.
	 */
	public List<EgressRoom> separate()
	{
		List<Model> models = RoomUtil.separate(d_model);
		List<EgressRoom> rooms = new ArrayList<>();
		for (int i = 0; i < models.size(); i++)
		{
			EgressRoom r = i == 0 ? this : (EgressRoom) clone();
			r.setModel(models.get(i));
			rooms.add(r);
		}
		return rooms;
	}

	@Override
	public Model getModel()
	{
		return d_model;
	}

	public void setModel(Model m)
	{
		if (m == d_model)
			return;
		d_model = m;
		changedEvt(MODEL);
	}

	public AABox getBounds()
	{
		return d_model.getBoundingBox();
	}

	/** Whether the point lies on one of the room's faces (seen from above, within a small height). */
	public boolean isWalkable(Point3d p)
	{
		for (Face f : d_model.getFaces())
		{
			if (Math.abs(f.plane.z) < 1e-9 || !f.getBounds().contains(p, WALK_TOL))
				continue;
			double z = -(f.plane.x * p.x + f.plane.y * p.y + f.plane.w) / f.plane.z;
			if (Math.abs(z - p.z) > WALK_TOL)
				continue;
			// even-odd crossing count over every loop, so holes are excluded
			boolean inside = false;
			for (FaceLoop loop : f.edgeLoops)
				for (EdgeUse eu : loop.edges)
				{
					Point3d a = eu.edge.v1.loc, b = eu.edge.v2.loc;
					if ((a.y > p.y) != (b.y > p.y) && p.x < a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y))
						inside = !inside;
				}
			if (inside)
				return true;
		}
		return false;
	}

	@Override
	public void restoreFrom(Object snapshot)
	{
		if (!(snapshot instanceof EgressRoom))
			return;
		EgressRoom r = (EgressRoom) snapshot;
		pauseUpdates();
		setName(r.getName());
		setColor(r.d_color);
		setModel(r.d_model);
		resumeUpdates();
	}
}
