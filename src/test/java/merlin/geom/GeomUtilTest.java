/*
 * Tests how GeomUtil builds nmt Models from planar pieces. The pieces are grouped square faces,
 * line and quad meshes, a polygon with a hole, and a mirrored copy. The test checks the faces,
 * areas and shared edges that result. The helpers build squares on the z = 0 plane UP, and area
 * sums face areas.
 */
package merlin.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.junit.Test;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;

public class GeomUtilTest
{
	/**
	 * The plane z = 0 with its normal along +z, used for every square face the tests add.
	 */
	private static final Plane3d UP = new Plane3d(0, 0, 1, 0);

	private static Point3d p(double x, double y)
	{
		return new Point3d(x, y, 0);
	}

	/**
	 * Four edges running counter-clockwise from (x, y); square(5, 5, 10) spans 5 to 15 on both
	 * axes.
	 */
	private static List<LineSeg3D> square(double x, double y, double size)
	{
		Point3d[] c = {p(x, y), p(x + size, y), p(x + size, y + size), p(x, y + size)};
		List<LineSeg3D> out = new ArrayList<>();
		// The modulo closes the loop: i = 3 joins c[3] back to c[0].
		for (int i = 0; i < 4; ++i)
		{
			out.add(new LineSeg3D(c[i], c[(i + 1) % 4]));
		}
		return out;
	}

	private static double area(List<Face> faces)
	{
		return faces.stream().mapToDouble(Face::getArea).sum();
	}

	@Test
	public void overlapCarriesBothGroupsAndDeletingOneGroupSubtracts()
	{
		Model m = new Model();
		assertTrue(GeomUtil.addFaceToModel(m, 1, UP, square(0, 0, 10)));
		assertTrue(GeomUtil.addFaceToModel(m, 2, UP, square(5, 5, 10)));

		// overlap, first-only and second-only parts, joined along shared edges
		assertEquals(3, m.getFaces().size());
		// The squares 0..10 and 5..15 overlap on 5..10 both ways, 5 × 5 = 25; group 1's faces
		// still sum to its full 100.
		assertEquals(25, m.getFaces(1).stream().filter(f -> f.partOfGroup(2)).findFirst().get().getArea(), 1e-9);
		assertEquals(100, area(m.getFaces(1)), 1e-9);
		// Each part meets the overlap along two edges: x = 5 and y = 5 for the first, x = 10 and y
		// = 10 for the second.
		assertEquals(4, m.getEdges().stream().filter(e -> e.faces.size() == 2).count());
		assertEquals(2, GeomUtil.extractFaces(m, 2).size());

		for (Face f : m.getFaces(2))
		{
			m.deleteFace(f, true, true);
		}
		// Removing group 2's faces leaves the first square's L-shaped part, 100 − 25 = 75, with no
		// edge between two faces.
		assertEquals(75, area(new ArrayList<>(m.getFaces())), 1e-9);
		assertTrue(m.getEdges().stream().allMatch(e -> e.faces.size() == 1));
	}

	@Test
	public void lineMeshSplitsFaceItCrossesAndDanglesElsewhere()
	{
		Model m = new Model();
		GeomUtil.addFaceToModel(m, 1, UP, square(0, 0, 10));
		// Segment 0–1 crosses the square at x = 4; segment 2–3 at x = 20 misses it.
		Mesh lines = new Mesh(Mesh.LINES, new Point3d[]{p(4, -2), p(4, 12), p(20, 0), p(20, 5)}, new int[]{0, 1, 2, 3});
		assertTrue(GeomUtil.addToModel(m, 9, lines));

		assertEquals(2, m.getFaces().size());
		// The cut at x = 4 yields 4 × 10 = 40 and 6 × 10 = 60.
		assertEquals(40, m.getFaces().stream().mapToDouble(Face::getArea).min().getAsDouble(), 1e-9);
		// Indexed by how many faces an edge touches; the crossing line splits into pieces below,
		// across and above the square, plus the far segment.
		int[] byFaces = new int[3];
		for (Edge e : m.getEdges(9))
		{
			++byFaces[e.faces.size()];
		}
		// the part across the face has it on both sides; the parts off it have none
		assertEquals(3, byFaces[0]);
		assertEquals(1, byFaces[2]);
	}

	@Test
	public void crossingQuadCutsFloorAlongItsGroupEdge()
	{
		Model m = new Model();
		GeomUtil.addFaceToModel(m, 1, UP, square(0, 0, 10));
		// A vertical quad at x = 4 reaching below and above z = 0, so it crosses the floor.
		Point3d[] wall = {new Point3d(4, -1, -0.1), new Point3d(4, 11, -0.1), new Point3d(4, 11, 2), new Point3d(4, -1, 2)};
		assertTrue(GeomUtil.addToModel(m, 5, new Mesh(Mesh.QUADS, wall, new int[]{0, 1, 2, 3})));

		for (Face f : m.getFaces(5))
		{
			// Faces in group 5 alone are the wall's own pieces; floor pieces carry both groups.
			if (f.groups.length == 1)
			{
				m.deleteFace(f, true, true);
			}
		}
		// the floor is split where the wall crossed it, and that line keeps the wall's group
		assertEquals(2, m.getFaces().size());
		List<Edge> cut = m.getEdges(5);
		assertEquals(1, cut.size());
		assertEquals(2, cut.get(0).faces.size());
		assertEquals(10, cut.get(0).curve.length(), 1e-9);
	}

	@Test
	public void polygonHoleStaysOutOfFace()
	{
		// A 10 × 10 outer loop with a 2 × 2 hole: 100 − 4 = 96.
		Point3d[][] loops = {{p(0, 0), p(10, 0), p(10, 10), p(0, 10)}, {p(4, 4), p(4, 6), p(6, 6), p(6, 4)}};
		Model m = new Model();
		assertTrue(GeomUtil.addFaceToModel(PolyUtil.newPoly(loops), m, 3, 0.1, 0.1));

		Face f = m.getFaces().iterator().next();
		assertEquals(96, f.getArea(), 1e-9);
		Area a = GeomUtil.toArea(f);
		assertFalse(a.contains(5, 5));
		assertTrue(a.contains(1, 1));
	}

	@Test
	public void transformMovesCopyAndKeepsFacesUp()
	{
		Model m = new Model();
		GeomUtil.addFaceToModel(m, 1, UP, square(0, 0, 10));
		Matrix4d mirror = new Matrix4d();
		mirror.setIdentity();
		// Negating m00 mirrors x, mapping 0..10 to −10..0.
		mirror.m00 = -1;

		Model t = GeomUtil.transform(m, null, mirror);

		Face f = t.getFaces().iterator().next();
		assertEquals(-10, f.getBounds().getMinX(), 1e-9);
		assertTrue(f.plane.z > 0);
		assertEquals(0, m.getFaces().iterator().next().getBounds().getMinX(), 1e-9);
	}
}
