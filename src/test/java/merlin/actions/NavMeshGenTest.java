/*
 * Checks that the navigation-mesh generator turns tagged triangles into one walkable mesh whose
 * boundary is the floor's outline. Triangles go in through addTri. buildNavMesh then returns a
 * Result whose entries pair the mesh geometry (v1) with a list of flags (v2). getDebugObjects
 * wraps that result in a composite named NavMesh, which holds both the polygons and the boundary
 * segments.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.TaskProgress;

/**
 * Builds a navigation mesh through the native library from a few triangles, and reads its result and debug objects.
 */
public class NavMeshGenTest
{
	@Test
	public void floorTrianglesGiveOneMeshWithItsOutlineAsBoundary()
	{
		// a 2 x 1 floor of two triangles sharing the diagonal, and an obstruction
		NavMeshGen gen = new NavMeshGen();
		// The FLOOR and BOTH triangles share the diagonal (0,0)-(2,1), so they form one mesh. The
		// OBSTRUCTION triangle at (5,5) lies apart from it and adds no mesh.
		gen.addTri(NavMeshGen.TriType.FLOOR, new Point3d(0, 0, 0), new Point3d(2, 0, 0), new Point3d(2, 1, 0));
		gen.addTri(NavMeshGen.TriType.BOTH, new Point3d(0, 0, 0), new Point3d(2, 1, 0), new Point3d(0, 1, 0));
		gen.addTri(NavMeshGen.TriType.OBSTRUCTION, new Point3d(5, 5, 0), new Point3d(6, 5, 0), new Point3d(6, 6, 0));
		NavMeshGen.Result r = gen.buildNavMesh(new TaskProgress(), 0.25);

		assertEquals(1, r.result.size());
		List<IPolygon> polys = GeomUtil.explode(r.result.get(0).v1, IPolygon.class);
		assertEquals(2, polys.size());
		// the shared corners are one point
		assertEquals(polys.get(0).getPoint(0, 0), polys.get(1).getPoint(0, 0));
		// The six flags follow the two triangles' edges in input order: outline, outline,
		// diagonal, then diagonal, outline, outline. That gives true, true, false, false, true,
		// true.
		assertEquals(List.of(true, true, false, false, true, true), r.result.get(0).v2);

		Composite<ICompElement> dbg = r.getDebugObjects(new MerlinData(false));
		assertEquals("NavMesh", dbg.getName());
		IGeom g = ((ImportedGeom) dbg.getMembers().iterator().next()).getGeom().flatten().getLocalGeom();
		assertEquals(2, GeomUtil.explode(g, IPolygon.class).size());
		List<LineSeg> bounds = GeomUtil.explode(g, LineSeg.class);
		assertEquals(4, bounds.size());
		double len = 0;
		for (LineSeg s : bounds)
			len += s.p1.distance(s.p2);
		// Four segments with lengths 2 + 1 + 2 + 1 = 6 make up the rectangle's outline, so the
		// shared diagonal is not a boundary.
		assertEquals(6, len, 1e-9);
	}
}
