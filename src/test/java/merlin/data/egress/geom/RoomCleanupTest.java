/*
 * Builds flat square faces into a Model and checks EgressRoom.cleanup and RoomUtil.overlapsSelf.
 * The cleanup test gives one room two overlapping squares and one loose square, then runs cleanup
 * on the active floor. It expects the room to be split into one room per connected piece: the
 * original room keeps one piece, and the added room gets a name from the data's name generator and
 * a different colour. The room's original Model must be left unchanged.
 */
package merlin.data.egress.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import org.junit.Test;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;

public class RoomCleanupTest
{
	/**
	 * Adds one axis-aligned rectangle in group 0 at height z, on an upward-facing plane, with its
	 * corners counterclockwise as seen from above.
	 */
	private static void square(Model m, double x0, double y0, double x1, double y1, double z)
	{
		m.addPolygonFace(0, new Plane3d(new Vector3d(0, 0, 1), new Point3d(0, 0, z)), new Point3d(x0, y0, z),
				new Point3d(x1, y0, z), new Point3d(x1, y1, z), new Point3d(x0, y1, z));
	}

	@Test
	public void cleanupMergesOverlappingFacesAndSplitsOffLoosePieces()
	{
		Model m = new Model();
		// The first two squares overlap on x 1..2, and the third, at x 5..6, touches neither of
		// them.
		square(m, 0, 0, 2, 2, 0);
		square(m, 1, 0, 3, 2, 0);
		square(m, 5, 0, 6, 1, 0);
		// Each edge with only one adjacent face, that is each outer boundary edge, is put in group
		// 1 before cleanup runs.
		for (Edge e : m.getEdges())
			if (e.faces.size() == 1)
				e.groups = new int[] {1};
		// Four faces: the two overlapping squares are stored as three pieces, and the loose square
		// adds the fourth.
		assertEquals(4, m.getFaces().size());

		MerlinData md = new MerlinData(false);
		Floor floor = md.floors.getActive();
		EgressRoom room = new EgressRoom("Hall", m);
		floor.add(room);
		EgressRoom.cleanup(md, Arrays.asList(room));

		assertEquals(4, m.getFaces().size()); // the room's old model is left alone
		// The original room stays first among the floor's members, and the piece split off is
		// appended after it as Room1, which moves the generator on to Room2.
		assertEquals(2, floor.getMembers().size());
		assertSame(room, floor.getMembers().iterator().next());
		EgressRoom split = (EgressRoom) floor.getMembers().toArray()[1];
		assertEquals("Room1", split.getName());
		assertEquals("Room2", md.roomNameGen.getCurrentName());
		assertNotEquals(room.getColor(), split.getColor());

		// one room holds the merged overlap (one face, collinear boundary edges merged), the other the loose square
		EgressRoom hall = room.isWalkable(new Point3d(2.5, 1, 0)) ? room : split;
		EgressRoom loose = hall == room ? split : room;
		assertTrue(hall.isWalkable(new Point3d(0.5, 1, 0)) && !hall.isWalkable(new Point3d(5.5, 0.5, 0)));
		assertTrue(loose.isWalkable(new Point3d(5.5, 0.5, 0)) && !loose.isWalkable(new Point3d(2.5, 1, 0)));
		assertEquals(1, hall.getModel().getFaces().size());
		// Four edges: the merged 3 x 2 rectangle has its collinear boundary pieces joined into
		// just its four sides.
		assertEquals(4, hall.getModel().getEdges().size());
	}

	@Test
	public void facesOverlappingSeenFromAboveAreFound()
	{
		Model m = new Model();
		square(m, 0, 0, 2, 2, 0);
		square(m, 1, 1, 3, 3, 1.5); // 1 m2 above the first
		// Seen from above, x and y 0..2 and 1..3 share a 1 x 1 square, so the 1.5 m difference in
		// height does not stop the overlap from counting.
		assertTrue(RoomUtil.overlapsSelf(m));

		Model small = new Model();
		square(small, 0, 0, 2, 2, 0);
		// Here the shared part is 1.5..2 on each axis, giving 0.5 x 0.5 = 0.25 m2.
		square(small, 1.5, 1.5, 3, 3, 1.5); // 0.25 m2: under the 0.5 m2 threshold
		assertFalse(RoomUtil.overlapsSelf(small));
	}
}
