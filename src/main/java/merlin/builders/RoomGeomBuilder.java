/*
 * Turns a drawn planar face into room geometry and either adds it as a new room or subtracts it
 * from existing rooms, as chosen by the BooleanOp given at construction. build first converts the
 * face boundary into a single-face model. Under a read lock it names the room and, for a
 * subtraction, finds occupants standing inside the area and asks the user through the responder to
 * confirm removing them. Under a separate write lock, inside one undo step, it deletes those
 * occupants, applies the add or subtract through SubtractAction and passes the affected rooms to
 * cleanup.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.IResponder;
import thunderheadeng.util.theUtil;

public class RoomGeomBuilder implements PlanarGeomBuilder.IGeomBuilder
{
	public enum BooleanOp
	{
		ADD, SUBTRACT
	}

	private final IResponder<String> d_responder;
	private final BooleanOp d_bo;

	public RoomGeomBuilder(BooleanOp bo, IResponder<String> responder)
	{
		d_bo = bo;
		d_responder = responder;
	}

	@Override
	public void build(MerlinData md, PlanarGeomBuilder b, IGeom geom)
	{
		IResponder<String> responder = d_responder;
		BooleanOp bo = d_bo;
		INameGenerator nameGen = md.roomNameGen;

		// Geometry that is not a planar face is ignored without any change to the model.
		if (!(geom instanceof IPlanarFace))
			return;
		IPlanarFace face = (IPlanarFace)geom;

		ArrayList<LineSeg> segs = new ArrayList<>();
		face.getBoundary(segs);
		List<LineSeg3D> segs3d = theUtil.map(GeomUtil.getLineSegs(0, segs), ls -> new LineSeg3D(ls.p1, ls.p2));
		Model nmt = new Model();
		merlin.geom.GeomUtil.addFaceToModel(nmt, 0, face.getPlane(true), segs3d);

		// put all edges of the model on group 1
		int[] groups = { 1 };
		for (Edge e : nmt.getEdges())
		{
			e.groups = groups;
		}

		List<EgressAgent> agentsToRemove = Collections.emptyList();
		EgressRoom new_room;
		md.beginRead();
		try
		{
			// The current name is taken and the generator advanced immediately.
			String roomName = nameGen.getCurrentName();
			nameGen.nextName();

			// create the new room geometry
			new_room = new EgressRoom(roomName, nmt);

			if (bo == BooleanOp.SUBTRACT)
			{
				// The bounding-box query is coarse. The detector is refreshed first so the locator
				// reflects current agent positions, and isWalkable below narrows the hits to
				// agents standing inside the room shape.
				AABoxTest aabTest = new AABoxTest(new_room.getBounds(), 1e-6);
				List<EgressAgent> agentsfound = new ArrayList<>();
				CollResult target = new CollResult(agentsfound, EgressAgent.class);
				md.agentOverlapDetector.updateDirty();
				md.agentOverlapDetector.getLocator().find((ITest)aabTest, target, 3);
				if (!agentsfound.isEmpty())
				{
					List<EgressAgent> whollyEnclosedAgents = new ArrayList<>();
					for (EgressAgent ea : agentsfound)
					{
						if (new_room.isWalkable(ea.getLocation()))
							whollyEnclosedAgents.add(ea);
					}
					if (!whollyEnclosedAgents.isEmpty())
					{
						String title = Intl.intl("Subtraction area contains occupants");
						String text = String.format("The area to be removed contains %d occupant(s).  Area you sure you\nwant to remove the area and the occupants within?", whollyEnclosedAgents.size());
						String[] opts = { Intl.intl("Yes"), Intl.intl("No") };
						// The dialog runs through md.ui with "No" as the default. Any answer other
						// than "Yes" returns before the write lock, so the model is left
						// unchanged.
						String resp = md.ui(() -> responder.getResponse(title, text, opts[1], opts));
						if (!opts[0].equals(resp))
							return;
					}
					// For ADD this is never reached, so the list stays empty and no occupants are
					// deleted.
					agentsToRemove = whollyEnclosedAgents;
				}
			}
		}
		finally
		{
			md.endRead();
		}

		md.beginWrite();
		try
		{
			Undo.begin(bo == BooleanOp.ADD ? Intl.intl("New Room") : Intl.intl("Subtract Area"));

			// remove the occupants within the subtracted area
			if (!agentsToRemove.isEmpty())
			{
				EntryPoint ep = EntryPointFactory.get(EgressAgent.class);
				// The undo entry records the agents for re-adding before each is deleted through
				// the EgressAgent entry point.
				Undo.insertUndoEntry_add(md, agentsToRemove);
				for (EgressAgent a : agentsToRemove)
				{
					ep.delete(md, a);
				}
			}

			// Collects every room the add or subtract produces so that cleanup can process them
			// together.
			ArrayList<IEgressComp> new_rooms = new ArrayList<>();
			switch (bo)
			{
				case ADD:
					addArea(md, new_room, new_rooms::add);
					break;

				case SUBTRACT:
					subArea(md, new_room, new_rooms::add);
					break;
			}

			EgressRoom.cleanup(md, new_rooms);

			Undo.end(md);
		}
		finally
		{
			md.endWrite();
		}
	}

	/**
	 * The new room is reported first, then subtracted from the existing rooms, and is colored and
	 * added to the model only after the subtraction.
	 */
	private void addArea(MerlinData md, EgressRoom new_room, Consumer<? super EgressRoom> rooms)
	{
		// create a new room
		rooms.accept(new_room);

		// perform a subtract action with the new room to the other rooms
		subArea(md, new_room, rooms);

		// set a random color for the new room
		new_room.setColor(theUtil.newRandomColor());

		// add the new room to the model data
		NewCompUtil.addEgressComp(md, new_room);
	}

	private void subArea(MerlinData md, EgressRoom new_room, Consumer<? super EgressRoom> rooms)
	{
		SubtractAction.subtract(MerlinApp.getApp(), md, 0, rooms, new_room);
	}
}
