/*
 * Cleans up and inspects the nmt Model meshes of egress rooms. cleanup works on a clone and runs
 * the passes chosen by bit flags in a fixed order: it drops unused edges and vertices, merges
 * coplanar faces, strips dangling edges and vertices inside faces, joins collinear edges at
 * two-edge vertices, then fixes face orientation by a flood fill that starts from near-horizontal
 * faces. separate splits a model into groups of faces that meet across edges outside group 1, and
 * overlapsSelf adds up how much non-vertical faces overlap when projected onto XY. Edges in group
 * 1 count as boundaries, and face merging, dangling-edge removal and splitting never remove or
 * cross them.
 */
package merlin.data.egress.geom;

import java.awt.geom.Area;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import merlin.MerlinPrefs;
import merlin.data.INameGenerator;
import merlin.geom.GeomUtil;
import merlin.util.BitOptions;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AreaUtil;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class RoomUtil {
	
	/**
	 * Bit flags for cleanup. CLEANUP_ALL covers the five pass bits but not MATCH_ALL_GROUP_IDS,
	 * which runs no pass and only changes how mergeEdges decides that two edges are of the same
	 * kind.
	 */
	public static final int
	CLEANUP_EXTERNAL_EXTRA		 = 1 << 0,
	CLEANUP_INTERNAL_EXTRA		 = 1 << 1,
	CLEANUP_ADJ_FACES			 = 1 << 2,
	CLEANUP_ADJ_EDGES			 = 1 << 3,
	CLEANUP_FACE_ORIENTS		 = 1 << 4,
	CLEANUP_ALL = CLEANUP_EXTERNAL_EXTRA | CLEANUP_INTERNAL_EXTRA | CLEANUP_ADJ_FACES | CLEANUP_ADJ_EDGES | CLEANUP_FACE_ORIENTS,
	MATCH_ALL_GROUP_IDS			 = 1 << 5;
	
	/**
	 * With false, the MESH_OPTIMIZATION preference alone decides whether cleanup does anything.
	 */
	public static final boolean FORCE_CLEANUP_DEFAULT = false;
	
	//<editor-fold defaultstate="collapsed" desc="Cleanup">
	
	public static Model cleanup(Model m, int options, Predicate<Edge> isProtected) {
		return cleanup(m, options, isProtected, FORCE_CLEANUP_DEFAULT);
	}
	
	/**
	 * Returns m itself when no flags are set, when cleanup is neither forced nor enabled by the
	 * preference, when no pass changed anything, or when anything threw. Otherwise it returns a
	 * cleaned copy.
	 */
	public static Model cleanup(Model m, int options, Predicate<Edge> isProtected, boolean force) {
		if(options == 0x0)
			return m;
		
		boolean doCleanup = force ||
				MerlinPrefs.get(MerlinPrefs.MESH_OPTIMIZATION);
		
		if(!doCleanup)
			return m;
		
		try {
			// Passes change the model in place, so they work on a clone and the caller's model is
			// left as it was unless the result is adopted.
			final Model m2 = (Model) m.clone();
			// Checks that every edge used by a face loop is still in the model and that a loop's
			// vertex points back to its face. A failure throws into the catch below, so the caller
			// gets the untouched original.
			Runnable checkConsistency = () -> {
				for(Face f : m2.getFaces()) {
					for(FaceLoop loop : f.edgeLoops) {
						for(EdgeUse eu : loop.edges) {
							if(!m2.getEdges().contains(eu.edge)) {
								throw new RuntimeException();
							}
						}
						
						if(loop.vert != null) {
							if(loop.vert.face != f)
								throw new RuntimeException();
						}
					}
				}
			};
			
			BitOptions b = new BitOptions(options);
			boolean dirty = false;
			
			// Passes run in this order no matter how the bits are set.
			if(b.get(CLEANUP_EXTERNAL_EXTRA))
				dirty |= removeExternalExtraneous(m2);
			if(b.get(CLEANUP_ADJ_FACES))
				dirty |= mergeFaces(m2);
			if(b.get(CLEANUP_INTERNAL_EXTRA))
				dirty |= removeInternalExtraneous(m2);
			if(b.get(CLEANUP_ADJ_EDGES))
				dirty |= mergeEdges(m2, options, isProtected);
			if(b.get(CLEANUP_FACE_ORIENTS))
				dirty |= ensureProperFaceOrient(m2);
			
			if(dirty) {
				checkConsistency.run();
				return m2;
				
			} else
				return m;
			
		} catch(Exception e) {
			e.printStackTrace();
			
			return m;
		}
	}
	
	/**
	 * Deletes edges that belong to no face, then vertices that have neither a face nor edges. The
	 * vertex test runs after the edge deletions, so it sees the model as they left it.
	 */
	private static boolean removeExternalExtraneous(Model m) {
		boolean dirty = false;
		
		// Candidates are gathered before any removal, so each test sees the model as it was before
		// the pass.
		List<Edge> deleteEdges = new ArrayList();
		for(Edge e : m.getEdges()) {
			if(e.faces.isEmpty())
				deleteEdges.add(e);
		}
		dirty |= !deleteEdges.isEmpty();
		for(Edge e : deleteEdges)
			m.deleteEdge(e, true);
		
		List<Vertex> deleteVerts = new ArrayList();
		for(Vertex v : m.getVerts()) {
			if(v.face == null && v.edges.isEmpty())
				deleteVerts.add(v);
		}
		dirty |= !deleteVerts.isEmpty();
		for(Vertex v : deleteVerts)
			m.deleteVertex(v);
		
		return dirty;
	}
	
	/**
	 * Collects each non-boundary edge that is shared by exactly two faces with equal group sets
	 * whose planes match, or match when one is reversed, within 1e-06, and removes it from both
	 * faces.
	 */
	private static boolean mergeFaces(Model m) {
		boolean dirty = false;
		
		List<Edge> mergeEdges = new ArrayList();
		for(Edge e : m.getEdges()) {
			if(e.partOfGroup(1) || e.faces.size() != 2)
				continue;
			
			Face f1 = e.faces.get(0);
			Face f2 = e.faces.get(1);
			
			if(!NmtUtil.equal(f1.groups, f2.groups))
				continue;
			
			if(f1.plane.epsilonEquals(f2.plane, 1e-06) || f1.plane.epsilonEquals(f2.plane.negate(), 1e-06))
				mergeEdges.add(e);
		}
		dirty |= !mergeEdges.isEmpty();
		for(Edge e : mergeEdges)
			m.removeEdgeFromFaces(e);
		
		return dirty;
	}
	
	/**
	 * Removes non-boundary edges used by only one face, then vertices that still sit on a face but
	 * have lost all their edges.
	 */
	private static boolean removeInternalExtraneous(Model m) {
		boolean dirty = false;
		
		List<Edge> deleteEdges = new ArrayList();
		for(Edge e : m.getEdges()) {
			if(e.partOfGroup(1) || e.faces.size() != 1)
				continue;
			
			deleteEdges.add(e);
		}
		dirty |= !deleteEdges.isEmpty();
		for(Edge e : deleteEdges)
			m.removeEdgeFromFace(e);
		
		List<Vertex> deleteVerts = new ArrayList();
		for(Vertex v : m.getVerts()) {
			if(v.edges.isEmpty() && v.face != null)
				deleteVerts.add(v);
		}
		dirty |= !deleteVerts.isEmpty();
		for(Vertex v : deleteVerts)
			m.removeVertexFromFace(v);
		
		return dirty;
	}
	
	/**
	 * Removes each vertex where exactly two edges meet in a straight line, as long as both edges
	 * are of the same kind and neither is protected.
	 */
	private static boolean mergeEdges(Model m, int options, Predicate<Edge> isProtected) {
		boolean dirty = false;
		
		// Could be replaced with a boolean, but might as well process this just once.
		BiPredicate<Edge, Edge> sameKind;
		
		// With MATCH_ALL_GROUP_IDS the two edges need identical group sets. Otherwise they only
		// need to agree on being boundaries or not.
		if((options & MATCH_ALL_GROUP_IDS) == MATCH_ALL_GROUP_IDS) {
			sameKind = (e1, e2) -> NmtUtil.equal(e1.groups, e2.groups); // Whole set must equal.
		} else {
			sameKind = (e1, e2) -> isBoundary(e1) == isBoundary(e2); // Match boundaries
		}
		
		List<Vertex> mergeVerts = new ArrayList();
		for(Vertex v : m.getVerts()) {
			if(v.edges.size() != 2)
				continue;
			
			Edge e1 = v.edges.get(0);
			Edge e2 = v.edges.get(1);
			
			Vector3d t1 = e1.curve.getTangent(0);
			t1.normalize();
			Vector3d t2 = e2.curve.getTangent(0);
			t2.normalize();
			
			// Example: e1 runs from (0,0,0) to (1,0,0) and v is its v2, so t1 becomes (-1,0,0); e2
			// starts at v heading to (2,0,0), so t2 is (1,0,0); the dot product is -1 and v
			// qualifies.
			if(v == e1.v2) // Point tangents away from the shared vertex
				t1.negate();
			if(v == e2.v2)
				t2.negate();
			
			if(!theUtil.eq(t1.dot(t2), -1, 1e-06))
				continue;
			
			if(!sameKind.test(e1, e2))
				continue;
			
			if(isProtected.test(e1) || isProtected.test(e2))
				continue;
			
			mergeVerts.add(v);
		}
		dirty |= !mergeVerts.isEmpty();
		// Called even when the list is empty.
		m.removeVerticesFromEdges(mergeVerts);
		
		return dirty;
	}
	
	/**
	 * Flips downward-facing faces first, so that the orientation pass below starts from faces that
	 * already point up.
	 */
	public static boolean ensureProperFaceOrient(Model m) {
		boolean dirty = false;
		
		Collection<Face> fix = findFlatFacesThatPointDown(m);
		for(Face f : fix) {
			f.flipOrient();
			dirty = true;
		}
		
		Collection<Face> fix2 = new LinkedHashSet();
		// Stays null, so faces the flood fill never reaches are not collected.
		Collection<Face> good = null;
		findInconsistentFaces(m, fix2, good);
		for(Face f : fix2) {
			f.flipOrient();
			dirty = true;
		}
		
		return dirty;
	}
	
	/**
	 * Returns an immutable empty set when no face points down. The deque is only created on the
	 * first hit, so the message is printed once.
	 */
	private static Collection<Face> findFlatFacesThatPointDown(Model m) {
		Collection<Face> fix = Collections.EMPTY_SET;
		final Vector3d pointDown = new Vector3d(0, 0, -1);
		
		// Largest angle in radians between a face normal and straight down that still counts as
		// pointing down.
		final double maxAngle = 0.7766715171374766;
		
		for(Face f : m.getFaces()) {
			double angle = f.plane.getNormal().angle(pointDown);
			if(angle <= maxAngle) {
				if(fix.isEmpty()) {
					fix = new ArrayDeque<>();
					System.err.println("Downward facing face detected.");
				}
				fix.add(f);
			}
		}
		
		return fix;
	}
	
	/**
	 * Checks face-to-face consistency.
	 */
	private static void findInconsistentFaces(Model m, Collection<Face> flip, Collection<Face> others) {
		Collection<Face> unreached = new LinkedHashSet<>(m.getFaces());
		Deque<Face> nogos = new ArrayDeque();
		Collection<Face> flips = new LinkedHashSet();
		
		Vector3d up = new Vector3d(0, 0, 1);
		Vector3d down = new Vector3d(0, 0, -1);
		final double maxAngle = 0.7766715171374766;
		
		// Faces within maxAngle radians of straight up or down seed the search and are never
		// flipped here; faces reachable from no seed stay in unreached and are reported through
		// others.
		for(Face f : unreached) {
			double angle = f.plane.getNormal().angle(up);
			if(angle <= maxAngle)
				nogos.add(f);
			else {
				angle = f.plane.getNormal().angle(down);
				if(angle <= maxAngle)
					nogos.add(f);
			}
		}
		
		unreached.removeAll(nogos);
		
		// Seeds count as correctly oriented. Each queued entry carries the orientation verdict of
		// the face it came from.
		Collection<Face> good = new LinkedHashSet<>(nogos);
		Deque<ConnectedFace> todo = new ArrayDeque();
		for(Face f : nogos) {
			good.add(f);
			
			for(ConnectedFace cf : getNeighborFaces(f, true)) {
				if(!good.contains(cf.face))
					todo.add(cf);
			}
		}
		
		// Breadth-first fill in which the first arrival at a face decides its verdict. good marks
		// faces already visited, including those marked for flipping.
		while(!todo.isEmpty()) {
			ConnectedFace fc = todo.removeFirst();
			
			if(good.contains(fc.face))
				continue;
			
			EdgeUse eu = fc.fromEdgeUse;
			EdgeUse eu2 = getEdgeUse(fc.face, eu.edge);
			
			boolean goodOrient;
			// Adjacent faces that are oriented alike use a shared edge in opposite directions.
			// Example: the from-face is good and both uses have orient true, so this face is
			// reversed relative to it and is flipped; its neighbours are then judged against its
			// unflipped state with fromFaceIsGood false.
			if(eu.orient != eu2.orient) {
				goodOrient = fc.fromFaceIsGood;
			} else {
				goodOrient = !fc.fromFaceIsGood;
			}
			
			unreached.remove(fc.face);
			if(!goodOrient)
				flips.add(fc.face);
			
			good.add(fc.face);
			
			for(ConnectedFace cf : getNeighborFaces(fc.face, goodOrient)) {
				if(!good.contains(cf.face))
					todo.add(cf);
			}
		}
		
		if(flip != null)
			flip.addAll(flips);
		
		if(others != null)
			others.addAll(unreached);
	}
	
	/**
	 * Queue entry linking a face to the edge use on the neighbour it was reached from and that
	 * neighbour's verdict.
	 */
	private static final class ConnectedFace {
		public final boolean fromFaceIsGood;
		public final EdgeUse fromEdgeUse;
		public final Face face;
		
		public ConnectedFace(boolean fromFaceIsGood, EdgeUse fromEdgeUse, Face face) {
			this.fromFaceIsGood = fromFaceIsGood;
			this.fromEdgeUse = fromEdgeUse;
			this.face = face;
		}
		
	}
	
	/**
	 * ConnectedFace uses identity equality, so a face that borders f along several edges appears
	 * once per shared edge. The caller's visited check skips the later entries.
	 */
	private static Collection<ConnectedFace> getNeighborFaces(Face f, boolean goodOrient) {
		Collection<ConnectedFace> neighbors = new LinkedHashSet();
		
		for(FaceLoop loop : f.edgeLoops) {
			for(EdgeUse eu : loop.edges) {
				for(Face f2 : eu.edge.faces) {
					if(f2.equals(f))
						continue;
					
					neighbors.add(new ConnectedFace(goodOrient, eu, f2));
				}
			}
		}
		
		return neighbors;
	}
	
	/**
	 * Returns the first use of e among f's loops and throws if f does not use e.
	 */
	private static EdgeUse getEdgeUse(Face f, Edge e) {
		for(FaceLoop loop : f.edgeLoops) {
			for(EdgeUse eu : loop.edges) {
				if(eu.edge.equals(e))
					return eu;
			}
		}
		
		throw new IllegalArgumentException("Face isn't using that edge.");
	}
	
	//</editor-fold>
	
	/**
	 * Returns boundary edges as {@link ICurve}s.
	 */
	public static List<? extends ICurve> findBoundaries(IEgressOccupiable room, ITest<AABox> bounds) {
		final Model m = room.getModel();
		
		List<ICurve> boundaries = new ArrayList();
		
		// Only edges found by the bounds query are considered. Edges in group 1 are the ones
		// isBoundary treats as boundaries.
		List<Edge> edges = m.findEdge(bounds);
		for(Edge e : edges) {
			if(e.partOfGroup(1)) {
				boundaries.add(GeomUtil.toGeomCurve(e.curve));
			}
		}
		
		return boundaries;
	}
	
	/**
	 * Each face ends up in exactly one result model, because assignedFaces is shared across every
	 * call to findTouchingFaces.
	 */
	public static List<Model> separate(Model m) {
		List<Model> result = new ArrayList();
		
		Set<Face> assignedFaces = new LinkedIdentityHashSet();
		
		for(Face f : m.getFaces()) {
			Set<Face> touchingFaces = findTouchingFaces(m, f, assignedFaces);
			if(touchingFaces.isEmpty())
				continue;
			
			// Only the first component can contain every face, since any earlier one would already
			// have claimed some. In that case m itself is returned in a fixed-size list rather
			// than a copy.
			if(touchingFaces.size() == m.getFaces().size()) {
				// Whole selection is one Model. May as well preserve this.
				assert result.isEmpty();
				return Arrays.asList(m);
				
			} else {
				Model subset = new Model();
				subset.add(touchingFaces, Collections.emptyList(), Collections.emptyList());
				result.add(subset);
			}
		}
		
		return result;
	}
	
	/**
	 * Depth-first search across non-boundary edges. Faces are marked visited when pushed, so each
	 * one is pushed at most once.
	 */
	private static Set<Face> findTouchingFaces(Model m, Face rootFace, Set<Face> visitedFaces) {
		// If face already examined, all its connected faces have been as well
		if(!visitedFaces.add(rootFace))
			return Collections.EMPTY_SET;
		
		Stack<Face> frontier = new Stack();
		frontier.push(rootFace);
		
		Set<Face> neighborFaces = new LinkedIdentityHashSet();
		
		while(!frontier.isEmpty()) {
			Face f = frontier.pop();
			neighborFaces.add(f);
			
			for(FaceLoop loop : f.edgeLoops) {
				for(EdgeUse eu : loop.edges) {
					if(eu.edge.partOfGroup(1)) {
						// Never cross a boundary.
					} else {
						for(Face f2 : eu.edge.faces) {
							if(f2 != f && visitedFaces.add(f2)) {
								frontier.push(f2);
							}
						}
					}
				}
			}
		}
		
		return neighborFaces;
	}
	
	/**
	 * Entry 0 keeps its properties. Each later room gets a random colour and the generator's
	 * current name, and the generator then advances. Lists of zero or one room are left unchanged.
	 */
	public static void assignSeparatedProps(List<EgressRoom> separatedRooms, INameGenerator nameGen) {
		// First Model keeps same properties.
		for(int i = 1; i < separatedRooms.size(); i++) {
			EgressRoom room = separatedRooms.get(i);
			room.setColor(theUtil.newRandomColor());
			room.setName(nameGen.getCurrentName());
			nameGen.nextName();
		}
	}
	
	private static boolean isBoundary(Edge pe) {
		return pe.partOfGroup(1);
	}
	
	/**
	 * Checks whether non-vertical faces overlap each other when projected onto the XY plane.
	 */
	public static boolean overlapsSelf(Model m) {
		if(m.getFaces().size() <= 1)
			return false;
		
		// Each test box spans a face's XY extent and the full height of the enlarged model bounds,
		// so it catches faces above and below.
		AABox bounds = m.getBoundingBox().scale(1.2);
		double minZ = bounds.getMinZ();
		double maxZ = bounds.getMaxZ();
		
		Set<Face> visitedFaces = new LinkedIdentityHashSet();
		
		Map<Face, Area> areas = new IdentityHashMap();
		double overlapSum = 0;
		
		AABox testBox = new AABox();
		for(Face f : m.getFaces()) {
			// f is marked visited before its candidates are checked, so each pair of faces is
			// measured once: when f2's turn comes, f is skipped.
			if(!visitedFaces.add(f))
				continue;
			
			if(isVertical(f))
				continue;
			
			AABox fb = f.getBounds();
			testBox.set(fb.getMinX(), fb.getMinY(), minZ, fb.getMaxX(), fb.getMaxY(), maxZ);
			
			List<Face> res = m.findFaces(testBox);
			assert res.contains(f);
			
			if(res.size() <= 1)
				continue;
			
			for(Face f2 : res) {
				if(f == f2 || isVertical(f2))
					continue;
				
				if(visitedFaces.contains(f2))
					continue;
				
				Area a0 = getArea(f, areas);
				// f has no area, so none of its pairs can be measured.
				if(a0 == null)
					break;
				
				Area a2 = getArea(f2, areas);
				if(a2 == null)
					continue;
				
				overlapSum += getOverlap(a0, a2);
				// The sum builds up over all pairs, so several small overlaps can together pass
				// 0.5. For example 0.2 + 0.2 + 0.2 = 0.6 returns true.
				if(theUtil.gt(overlapSum, 0.5, 1e-09))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Caches null results as well. The containsKey check stops a face with no area from being
	 * converted again.
	 */
	private static Area getArea(Face f, Map<Face, Area> areas) {
		Area a = areas.get(f);
		if(a == null)
			if(!areas.containsKey(f)) {
				a = GeomUtil.toArea(f, zPlane);
				areas.put(f, a);
			}
		return a;
	}
	
	private static double getOverlap(Area a0, Area a2) {
		// Area.intersect changes the receiver, so a copy is intersected to keep the cached area
		// intact.
		Area overlap = (Area) a0.clone();
		overlap.intersect(a2);
		
		return AreaUtil.area(overlap, null, 0D, 1e-09);
	}
	
	/**
	 * Horizontal plane given to GeomUtil.toArea as the target of the projection.
	 */
	private static final Plane3d zPlane = new Plane3d(0, 0, 1, 0);
	
	/**
	 * The plane's z coefficient is zero, so the face projects to no area on XY.
	 */
	private static boolean isVertical(Face f) {
		return theUtil.eq0(f.plane.z, 1e-09);
	}
}
