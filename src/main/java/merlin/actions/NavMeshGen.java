/*
 * Builds a walkable navigation mesh in a native engine and brings the result back as Java
 * geometry. Callers feed triangles tagged by TriType through addTri, then call buildNavMesh once
 * with an agent radius. Both calls are queued on the shared native manager under the ordinal of a
 * Methods constant. The returned Result holds one grouped polygon mesh per entry, plus one
 * boundary flag per polygon edge. getDebugObjects turns each entry into a green-faced scene group
 * with its boundary edges drawn as black lines.
 */
package merlin.actions;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.io.nativexfer.ANativeObject;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.util.JniTaskProgress;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;

public class NavMeshGen extends ANativeObject {

	public NavMeshGen() {
		Native.manager.flush();
	}

	@Override
	public Class<?> resolveNativeClass() { return NavMeshGen.class; }

	@SuppressWarnings("unused")
	private native void setTaskProgress(int nativeObjId, ByteBuffer buf);

	@SuppressWarnings("unused")
	private native Result getResult(int nativeObjId);

	public void addTri(TriType type, Point3d a, Point3d b, Point3d c) {
		// The Methods ordinal is the method id on the native side, so reordering the Methods
		// constants changes which call runs. The argument array is the TriType ordinal followed by
		// the nine coordinates of a, b and c.
		Native.manager.execMethod(NavMeshGen.class, this, Methods.addTri.ordinal(), new Object[] {type.ordinal(), a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z});
	}

	public Result buildNavMesh(TaskProgress prog, double agentRadius) {
		JniTaskProgress jniProg = new JniTaskProgress(prog);
		// The progress buffer is installed on the native object and waited for before the build is
		// queued, so progress from the build can reach prog.
		Native.invokeAndWait(() -> setTaskProgress(getKey(), jniProg.getBuffer()));

		try {
			Native.manager.execMethod(NavMeshGen.class, this, Methods.buildNavMesh.ordinal(), new Object[] {agentRadius});
			// execMethod only queues the build, and flushing makes it run before getResult reads
			// the outcome.
			Native.manager.flush();

			return getResult(getKey());
		} finally {
			// Runs even when the build or getResult throws, so the progress wrapper is always
			// finished.
			jniProg.finished();
		}
	}

	public static class Result {
		public final List<Pair<IGeom, List<Boolean>>> result = new ArrayList<>();

		/**
		 * Filling a Result needs the order beginMesh, then addPoly any number of times, then
		 * endMesh; addPoly and endMesh use the lists that beginMesh creates.
		 */
		public void beginMesh(int numPolys) {
			d_currPolyList = new ArrayList<>(numPolys);
			d_currBoundaryEdges = new ArrayList<>(numPolys);
		}

		public void endMesh() {
			// A mesh with no polygons adds no entry to result.
			if (d_currPolyList.isEmpty())
				return;

			// Trim these down before storing them.
			d_currPolyList.trimToSize();
			d_currBoundaryEdges.trimToSize();

			result.add(new Pair<>(GeomUtil.group(d_currPolyList), d_currBoundaryEdges));
			d_currPolyList = null;
			d_currBoundaryEdges = null;
		}

		/**
		 * verts holds packed x, y, z triples and numVerts counts doubles, not points: numVerts 12
		 * gives 4 points. bedgevs[i] flags the edge from point i to point i+1, wrapping to point
		 * 0.
		 */
		public void addPoly(double[] verts, int numVerts, boolean[] bedgevs) {
			// Eliminate redundant points, sharing them across all meshes of this result.
			Point3d[] pverts = new Point3d[numVerts/3];
			// One scratch point serves every lookup, because Point3d equality and hashing go by
			// coordinate values, so an equal stored point is found without making a new object.
			Point3d scratch = new Point3d();
			for (int i = 0; i < pverts.length; ++i) {
				scratch.set(verts[3*i], verts[3*i + 1], verts[3*i + 2]);
				Point3d pvert = d_uniqueVerts.get(scratch);
				if (pvert == null) {
					// A copy is stored because scratch is overwritten on the next pass.
					pvert = new Point3d(scratch);
					d_uniqueVerts.put(pvert, pvert);
				}

				pverts[i] = pvert;
			}

			// Build the polygon boundary info.
			for (int i = 0; i < pverts.length; ++i)
				d_currBoundaryEdges.add(bedgevs[i]);

			// Build the polygon.
			d_currPolyList.add(PolyUtil.newPoly(pverts));
		}

		@SuppressWarnings("unchecked")
		public Composite<ICompElement> getDebugObjects(MerlinData data) {
			String name = "NavMesh";
			UniformProps inter = new UniformProps(new IPrimProps.Face(Color.GREEN, null, 0));
			UniformProps edge_bndry = new UniformProps(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
			Composite<ICompElement> debugObjs = (Composite<ICompElement>) data.sceneGeom.newGroup("NavMesh");

			for (Pair<IGeom, List<Boolean>> meshAndBnd : result) {
				List<LineSeg> boundaryLines = new ArrayList<>();
				List<IPolygon> polys = (List<IPolygon>) (List<?>) GeomUtil.explode(meshAndBnd.v1, IPolygon.class);
				// n is the running offset into the flat boundary list: for polygons of 3 and 4
				// points, the flags are taken from [0,3) and then [3,7).
				for (int i = 0, n = 0; i < polys.size(); n += polys.get(i).getNumVerts(), ++i) {
					IPolygon poly = polys.get(i);
					int polyVerts = poly.getNumVerts();
					List<Boolean> polyEdges = meshAndBnd.v2.subList(n, n + polyVerts);
					for (int j = 0; j < polyVerts; ++j) {
						if (polyEdges.get(j))
							boundaryLines.add(new LineSeg(poly.getPoint(0, j), poly.getPoint(0, (j + 1) % polyVerts)));
					}
				}

				PropsBuilder scpb = new PropsBuilder();
				List<IGeom> members = new ArrayList<>();
				members.add(meshAndBnd.v1);
				// The builder entries follow the order of members: one face style for every
				// primitive of the mesh, then one edge style for each boundary line.
				scpb.add(inter, meshAndBnd.v1.getNumPrims(IGeom.FACES | IGeom.CURVES | IGeom.POINTS));
				members.addAll(boundaryLines);
				scpb.add(edge_bndry, boundaryLines.size());

				debugObjs.add(new ImportedGeom(name, GeomNodeUtil.newNode(GeomUtil.group(members)), scpb.finalizeProps()));
			}

			return debugObjs;
		}

		/**
		 * Shared by every mesh of this Result, so a vertex that appears in several meshes is one
		 * Point3d instance.
		 */
		private final Map<Point3d, Point3d> d_uniqueVerts = new HashMap<>();
		private ArrayList<IPolygon> d_currPolyList;
		private ArrayList<Boolean> d_currBoundaryEdges;
	}

	public static enum TriType {FLOOR, OBSTRUCTION, BOTH};

	private static enum Methods {
		addTri, buildNavMesh
	}
}
