/*
 * Turns the model into simulator input. mkInfernoParam copies the simulation settings into a
 * Param, converting units, and names the output files root plus a suffix in outDir. mkInfernoKB
 * runs one Builder under the read lock. The Builder gathers door-cap and corridor points, makes a
 * node and mesh triangles for each room, door and corridor, links doors to rooms and classifies
 * every mesh edge. It then converts occupants, groups, sources, elevators, group types and saved
 * views. Profiles and behaviours are cached by identity, so model objects that are shared become
 * one simulator object.
 */
package merlin.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import inferno.data2.ANode;
import inferno.data2.Camera;
import inferno.data2.DoorDir;
import inferno.data2.EdgeData;
import inferno.data2.ElevatorLevel;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.StairData;
import inferno.data2.Tri;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.WaitGoal;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccSource;
import inferno.sim.Param;
import inferno.sim.VehicleBody;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.SimParams;
import merlin.data.camera.IViewObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;
import merlin.data.value.IFunction1d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Polygon;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Turns the model into the simulator's data: the parameters (with the output file names) and the
 * knowledge base (nodes and navigation mesh from the floors' rooms, doors, stairs and ramps; occupants
 * with their profiles and behaviours, and their movement groups; occupant sources; elevators; movement
 * group templates; cameras from the saved views).
 */
public class InfernoUtil
{
	/**
	 * Lengths in this file are converted with SI.METER directly.
	 */
	public static final Unit LENGTH_UNIT = SI.METER;

	/** Largest distance of points taken as the same mesh vertex. */
	private static final double TOL = 1e-6;

	/** The knowledge base and the model component each node was made from. */
	public static class KBInfo
	{
		/**
		 * The knowledge base filled by one Builder.build call.
		 */
		public final KB kb = new KB();
		/**
		 * Insertion order follows floors and their components. restrictions walks this map, and
		 * sources and elevators find their room's node here.
		 */
		public final Map<IEgressComp, ANode> nodeMap = new LinkedHashMap<>();
	}

	private InfernoUtil()
	{
	}

	/** The file name without its extension. */
	public static String rootFn(String fileName)
	{
		// dot > 0 leaves names that start with their only dot whole. Examples: "a.b.c" gives
		// "a.b"; ".x" and "abc" come back unchanged.
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	/**
	 * The simulation parameters from the model's settings; the output and side files are named
	 * root_*.* in outDir. debug: the run shows its visualisation.
	 */
	public static Param mkInfernoParam(MerlinApp app, MerlinData data, File outDir, String root, boolean debug)
	{
		SimParams sp = data.simParams;
		Param p = new Param();
		// debug forces the visualisation on even when the setting is off.
		p.set("show_vis", sp.showVis || debug);
		p.set("dt_init", sp.dtSim.get(SI.SECOND));
		// With the max-time flag off, the run has no time limit (positive infinity).
		p.set("max_time", sp.runTimeMaxFlag ? sp.runTimeMax.get(SI.SECOND) : Double.POSITIVE_INFINITY);
		p.set("dt_csv_data", sp.dtCSV.get(SI.SECOND));
		p.set("dt_vis", sp.dtVis.get(SI.SECOND));
		p.set("dt_wall_meta", sp.dtStatus.get(SI.SECOND));
		p.set("dt_snapshot", sp.dtSnapshot.get(SI.SECOND));
		p.set("reactive_steering", sp.reactiveSteering);
		p.set("inertia", sp.inertia);
		p.set("handle_collisions", sp.handleCollisions);
		p.set("vel_from_density", sp.useProfileFundamental);
		p.set("density_max", sp.densityMax.getValueNoUnit());
		p.set("specific_flowrate_max", sp.specificFlowrateMax.getValueNoUnit());
		p.set("door_flow_from_density", sp.doorFlowDensityFlag);
		p.set("door_flow_density_min", sp.doorFlowDensityMin.getValueNoUnit());
		p.set("door_flow_density_max", sp.doorFlowDensityMax.getValueNoUnit());
		p.set("boundary_layer", sp.doorBoundaryLayer.get(SI.METER));
		p.set("low_speed_threshold", sp.lowSpeedThreshold.get(SI.METER.divide(SI.SECOND)));
		p.set("max_trim_error", sp.maxTrimError.get(SI.METER));
		p.set("min_flowrate_factor", sp.minFlowrateFactor);
		p.set("occ_csv_file_as_one", sp.occCSVFileAsOne);
		p.set("measurement_region_seekspeed", sp.measurementRegionSeekSpeed);
		// Each pair is a parameter key and a suffix. Example: root "run1" sets out_rooms... that
		// is, out_room_usage to outDir/run1_rooms.csv, as an absolute path.
		String[][] outs = {{"out_occ_time_history", "_occupants.csv"}, {"out_geom_time_history", "_geom_history.csv"},
				{"out_room_usage", "_rooms.csv"}, {"out_door_usage", "_doors.csv"}, {"out_summary", "_summary.txt"},
				{"out_performance", "_performance.txt"}, {"out_snapshot_base", "_snapshot"}, {"out_results", "_results"}};
		for (String[] o : outs)
			p.set(o[0], new File(outDir, root + o[1]).getAbsolutePath());
		p.imported_geom = new File(outDir, root + "_geom.txt").getAbsolutePath();
		p.views = new File(outDir, root + "_views.txt").getAbsolutePath();
		p.smvDataEnable = sp.smvDataEnable;
		// Uses the file named in the settings when there is one, else root_smv.csv in outDir.
		// File.lastModified gives 0 for a file that does not exist.
		File smv = sp.smvDataFileName == null ? new File(outDir, root + "_smv.csv") : new File(sp.smvDataFileName);
		p.set("smvDataFilePath", smv.getAbsolutePath());
		p.set("smvDataLastModified", smv.lastModified());
		p.set("smvHypoxiaLimit", sp.hypoxiaLimit.get(NonSI.PERCENT));
		return p;
	}

	/**
	 * The knowledge base of the model. annotate: the outline of each mesh triangle (Point3d[3]) is added
	 * to annList, for drawing.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static KBInfo mkInfernoKB(MerlinData data, Param param, boolean annotate, List annList)
	{
		KBInfo info = new KBInfo();
		// Everything read from the model happens inside the lock. The annotation loop after it
		// reads only the knowledge base.
		data.beginRead();
		try
		{
			new Builder(data, info).build();
		}
		finally
		{
			data.endRead();
		}
		// Each added array holds the Vertex points themselves, not copies.
		if (annotate)
			for (Tri t : info.kb.getMesh().getTris())
				annList.add(new Point3d[] {t.v[0].p, t.v[1].p, t.v[2].p});
		return info;
	}

	/** One conversion: the maps from model objects to the simulator's. */
	private static class Builder
	{
		/**
		 * The maps live for one conversion only; a new Builder is made for each mkInfernoKB call.
		 */
		private final MerlinData d_data;
		private final KBInfo d_info;
		private final KB d_kb;
		/**
		 * Rounded-coordinate key to mesh vertex, so points within the tolerance grid share one
		 * vertex.
		 */
		private final Map<String, Vertex> d_verts = new HashMap<>();
		/**
		 * Each vertex's index in mesh.verts, used to order the two ends of an edge.
		 */
		private final Map<Vertex, Integer> d_vertIds = new IdentityHashMap<>();
		/**
		 * Door node to its model door. Filled in addComp; read when doors are linked to rooms and
		 * when edges are classified.
		 */
		private final Map<ANode, EgressDoor> d_doors = new IdentityHashMap<>();
		/** The points of the door caps, stairs and ramps. */
		private final List<Point3d> d_ends = new ArrayList<>();
		/**
		 * Identity caches: each model profile and each behaviour is converted once per build.
		 */
		private final Map<OccProfile, OccProfileSim> d_profiles = new IdentityHashMap<>();
		private final Map<Behavior, BehaviorSim> d_behaviors = new IdentityHashMap<>();

		Builder(MerlinData data, KBInfo info)
		{
			d_data = data;
			d_info = info;
			d_kb = info.kb;
		}

		void build()
		{
			// First pass: every door cap and corridor boundary point is collected before any room
			// is meshed, because withEnds needs them all, whatever order floors list their
			// components in.
			for (Floor f : d_data.floors.flatten(Floor.class))
				for (IEgressComp c : f.flatten(IEgressComp.class))
					if (c instanceof EgressDoor)
						d_ends.addAll(Arrays.asList(((EgressDoor) c).getCap()));
					else if (c instanceof EgressCorridor)
						d_ends.addAll(Arrays.asList(((EgressCorridor) c).getBoundary()));
			// Second pass: one node per room, door and corridor, with its triangles.
			for (Floor f : d_data.floors.flatten(Floor.class))
				for (IEgressComp c : f.flatten(IEgressComp.class))
					addComp(c);
			// Runs after all nodes exist, since a door's rooms may come after it. getRooms must
			// hold at least two entries. A room without a node gives null through Map.get.
			d_doors.forEach((n, d) -> {
				EgressRoom[] rooms = d.getRooms();
				n.doorQueue.r1 = d_info.nodeMap.get(rooms[0]);
				n.doorQueue.r2 = d_info.nodeMap.get(rooms[1]);
			});
			// Runs once all triangles exist, because an edge is classified by counting every
			// triangle that uses it.
			buildEdges();
			// Group types are numbered by their position in the flattened list.
			List<OccGroupTypeObj> types = new ArrayList<>(d_data.occGroupTypes.flatten(OccGroupTypeObj.class));
			for (int i = 0; i < types.size(); i++)
				d_kb.occupantGroupTypes.add(new OccGroupType(i, types.get(i).getName()));
			Map<EgressAgent, Occupant> occs = new IdentityHashMap<>();
			for (EgressAgent a : d_data.agents.flatten(EgressAgent.class))
			{
				// Each id equals the occupant's index in kb.occs, in flatten order.
				Occupant o = occupant(a, d_kb.occs.size());
				occs.put(a, o);
				d_kb.occs.add(o);
			}
			// each group under the occupants (Create Single Group, Create Groups) moves as one
			for (Composite<?> g : d_data.agents.getMembers(Composite.class))
			{
				OccGroup og = new OccGroup();
				// The id is the list size before adding, and empty groups are never added, so ids
				// stay 0, 1, 2 and so on with no gaps.
				og.id = d_kb.occupantGroups.size();
				og.initOccs = g.getMembers(EgressAgent.class).stream().map(occs::get).collect(Collectors.toList());
				if (!og.initOccs.isEmpty())
					d_kb.occupantGroups.add(og);
			}
			// Sources whose room has no node are skipped, because source reads that node's bounds.
			for (OccSourceObj o : d_data.occSources.flatten(OccSourceObj.class))
				if (d_info.nodeMap.containsKey(o.getRoom()))
					d_kb.occSources.add(source(o));
			for (Elevator e : d_data.elevators.flatten(Elevator.class))
				elevator(e);
			// Each saved view becomes a camera, with its eye, target and up copied into new
			// objects.
			for (IViewObj v : WriteViews.getViews(d_data))
			{
				Camera c = new Camera();
				c.set(Camera.PROP_NAME, v.getName());
				c.set(Camera.PROP_LOC, new Point3d(v.getCameraState().eye));
				c.set(Camera.PROP_REF, new Point3d(v.getCameraState().target));
				c.set(Camera.PROP_UP, new Vector3d(v.getCameraState().up));
				d_kb.cameras.add(c);
			}
		}

		// ---------- nodes and mesh ----------

		private void addComp(IEgressComp c)
		{
			// The node is made for every component, but types other than room, door and corridor
			// return below before it is added or mapped.
			ANode n = new ANode(c.getName());
			// Rooms keep OPEN; corridors change this below.
			Tri.Terrain terrain = Tri.Terrain.OPEN;
			List<Point3d[][]> polys = new ArrayList<>();
			// Each face's loops go through withEnds, so the door and stair points on the room's
			// edges become room vertices too.
			if (c instanceof EgressRoom)
				for (Face f : ((EgressRoom) c).getModel().getFaces())
				{
					Point3d[][] loops = new Point3d[f.edgeLoops.size()][];
					for (int i = 0; i < loops.length; i++)
					{
						FaceLoop l = f.edgeLoops.get(i);
						loops[i] = withEnds(l.getVerts().stream().map(v -> v.loc).toArray(Point3d[]::new));
					}
					polys.add(loops);
				}
			else if (c instanceof EgressDoor)
			{
				// A door's area is its cap polygon, and it gets a queue for the simulator.
				EgressDoor d = (EgressDoor) c;
				polys.add(new Point3d[][] {d.getCap()});
				n.doorQueue = new DoorQueue();
				// Effective width is the length of the door's first edge.
				n.doorQueue.effWidth = d.getEdges()[0][0].distance(d.getEdges()[0][1]);
				// Only an explicit TRUE makes the door one-way. Null or false leaves it two-way.
				if (Boolean.TRUE.equals(d.getProperty(EgressDoor.ONE_WAY)))
					n.onewayDir = DoorDir.POSITIVE;
				d_doors.put(n, d);
				d_kb.doorNodes.add(n);
			}
			else if (c instanceof EgressCorridor)
			{
				polys.add(new Point3d[][] {((EgressCorridor) c).getBoundary()});
				// A corridor starts as RAMP terrain; a stair, which is a corridor too, overrides
				// it with STAIR and its rise and run in metres.
				terrain = Tri.Terrain.RAMP;
				if (c instanceof EgressStair)
				{
					EgressStair s = (EgressStair) c;
					terrain = Tri.Terrain.STAIR;
					n.stairData = new StairData(s.getRise().get(SI.METER), s.getRun().get(SI.METER));
					d_kb.stairNodes.add(n);
				}
			}
			else
				return;
			// Only rooms, doors and corridors reach this point, so only they become nodes.
			d_kb.nodes.add(n);
			d_info.nodeMap.put(c, n);
			for (Point3d[][] loops : polys)
			{
				// Every loop, outer and inner, is stored as the node's bounds.
				for (Point3d[] l : loops)
					n.bounds.add(l);
				// Shared vertices, built by vertex, are what let buildEdges find the edges between
				// neighbouring nodes.
				for (Point3d[] t : triangulate(loops))
				{
					Vertex a = vertex(t[0]), b = vertex(t[1]), e = vertex(t[2]);
					Vector3d ab = new Vector3d(), ae = new Vector3d(), cross = new Vector3d();
					ab.sub(b.p, a.p);
					ae.sub(e.p, a.p);
					cross.cross(ab, ae);
					// Drops near-flat triangles. The cross product's length is twice the area, and
					// it must exceed TOL², which is 1e-12.
					if (cross.length() > TOL * TOL)
						d_kb.mesh.tris.add(new Tri(d_kb.mesh.tris.size(), n, terrain, a, b, e));
				}
			}
		}

		/**
		 * The room loop with the door caps', stairs' and ramps' points that lie inside its edges added there, in
		 * order, so that their edges along the room's are shared with it.
		 */
		private Point3d[] withEnds(Point3d[] loop)
		{
			List<Point3d> ans = new ArrayList<>();
			for (int i = 0; i < loop.length; i++)
			{
				// The modulo pairs the last vertex with the first, so the closing edge is checked
				// too.
				Point3d p = loop[i], q = loop[(i + 1) % loop.length];
				ans.add(p);
				// e lies on segment pq, away from its ends, when the two distances exceed |pq| by
				// less than TOL. Example: p=(0,0,0), q=(4,0,0): e=(1,0,0) gives 1+3−4=0, so it is
				// inserted; e=(1,1,0) gives about 0.58, so it is not.
				d_ends.stream().filter(e -> e.distance(p) > TOL && e.distance(q) > TOL && e.distance(p) + e.distance(q) - p.distance(q) < TOL)
						.sorted(Comparator.comparingDouble(p::distance)).forEach(e -> {
							if (e.distance(ans.get(ans.size() - 1)) > TOL)
								ans.add(e);
						});
			}
			return ans.toArray(new Point3d[0]);
		}

		/**
		 * Triangles covering the polygon: a convex outline as a fan from its vertex average (so points along
		 * its sides, e.g. door ends, make no flat triangles), anything else by ear clipping.
		 */
		private static List<Point3d[]> triangulate(Point3d[][] loops)
		{
			List<Point3d[]> ans = new ArrayList<>();
			Point3d[] l = loops[0];
			// The fan is used only for a single convex loop of more than three points. Example: a
			// square with a door end at the middle of one side has 5 points and gives 5 fan
			// triangles, none of them flat.
			if (loops.length == 1 && l.length > 3 && Util3D.isConvex(1e-12, l))
			{
				Point3d c = new Point3d();
				for (Point3d q : l)
					c.add(q);
				// The fan centre is the vertex average, not the area centroid.
				c.scale(1.0 / l.length);
				for (int i = 0; i < l.length; i++)
					ans.add(new Point3d[] {c, l[i], l[(i + 1) % l.length]});
				return ans;
			}
			// Loops with holes, concave outlines and triangles are triangulated by Polygon with
			// the same TOL.
			Mesh m = new Polygon(loops).triangulate(TOL);
			for (int i = 0; i + 2 < m.indices.length; i += 3)
				ans.add(new Point3d[] {m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]], m.vertices[m.indices[i + 2]]});
			return ans;
		}

		/** The mesh vertex at p: points equal to the tolerance share one. */
		private Vertex vertex(Point3d p)
		{
			// Each coordinate is rounded to a multiple of TOL. Example: x=1.0000004 gives
			// round(1000000.4)=1000000, the same key as x=1.0.
			String key = Math.round(p.x / TOL) + " " + Math.round(p.y / TOL) + " " + Math.round(p.z / TOL);
			return d_verts.computeIfAbsent(key, k -> {
				// The point is copied into the new vertex, and the vertex's id is its index in
				// mesh.verts.
				Vertex v = new Vertex(new Point3d(p));
				d_vertIds.put(v, d_kb.mesh.verts.size());
				d_kb.mesh.verts.add(v);
				return v;
			});
		}

		/**
		 * One edge per vertex pair: inside a node open, between a door and another node a door, an
		 * unshared edge on a room edge of the door it bounds, or of a door with one edge (no cap area),
		 * an exit door, any other unshared edge a boundary. The doors' rooms are set before.
		 */
		private void buildEdges()
		{
			// Edge key to every triangle using it. The LinkedHashMap keeps the edges in first-use
			// order.
			Map<List<Vertex>, List<Tri>> uses = new LinkedHashMap<>();
			for (Tri t : d_kb.mesh.tris)
				for (int i = 0; i < 3; i++)
				{
					Vertex a = t.v[i], b = t.v[(i + 1) % 3];
					// The two ends are ordered by vertex id, so a→b and b→a give the same key.
					boolean ord = d_vertIds.get(a) < d_vertIds.get(b);
					uses.computeIfAbsent(ord ? Arrays.asList(a, b) : Arrays.asList(b, a), k -> new ArrayList<>()).add(t);
				}
			// Each distinct vertex pair yields exactly one WingedEdge.
			uses.forEach((e, tris) -> {
				Point3d a = e.get(0).p, b = e.get(1).p;
				// The door is the first door node among the edge's triangles. Otherwise, and only
				// for an edge with one triangle, it is a door with fewer than three cap points for
				// which side(a, b) is non-negative.
				ANode door = tris.stream().map(t -> t.node).filter(d_doors::containsKey).findFirst().orElseGet(() -> tris.size() > 1 ? null
						: d_doors.keySet().stream().filter(n -> d_doors.get(n).getCap().length < 3 && d_doors.get(n).side(a, b) >= 0).findFirst().orElse(null));
				// The first node on the edge that is not the door. It is null when every triangle
				// belongs to the door.
				ANode other = tris.stream().map(t -> t.node).filter(nd -> nd != door).findFirst().orElse(null);
				int side = door == null ? -1 : d_doors.get(door).side(a, b);
				EdgeData ed;
				// One triangle: EXIT_DOOR if a door was found with side ≥ 0, else BOUNDARY. Two or
				// more triangles with a door and another node: DOOR. Anything else is OPEN, for
				// example inside one node, or between a room and a stair.
				if (tris.size() == 1)
					ed = side >= 0 ? new EdgeData(EdgeData.EXIT_DOOR, door) : new EdgeData(EdgeData.BOUNDARY, null);
				else if (door != null && other != null)
					ed = new EdgeData(EdgeData.DOOR, door);
				else
					ed = new EdgeData(EdgeData.OPEN, null);
				// The edge's first vertex is always the one with the lower id.
				d_kb.mesh.edges.add(new WingedEdge(e.get(0), e.get(1), ed));
			});
		}

		// ---------- sources and elevators ----------

		/** Over its room: the flow rate until the count is reached, then none; one profile and behaviour. */
		private OccSource source(OccSourceObj o)
		{
			OccSource s = new OccSource();
			s.name = o.getName();
			// t is how long the source runs. Example: count 50 at rate 2 gives t=25, and the flow
			// rate is 2 from 0 to 25, then 0.
			double t = o.getCount() / o.getRate();
			s.flowrate = new inferno.data2.value.IFunction1d.Linear(new double[] {0, t, t}, new double[] {o.getRate(), o.getRate(), 0});
			// Single-entry urns with weight 1.0, so every occupant from the source gets this one
			// profile and behaviour. Both go through the caches.
			s.profileUrn = UrnUtil.newUrn(Map.of(profile(o.getProfile()), 1.0));
			s.behaviorUrn = UrnUtil.newUrn(Map.of(behavior(o.getBehavior()), 1.0));
			s.component = d_info.nodeMap.get(o.getRoom());
			s.bounds = s.component.getGeometryBounds();
			return s;
		}

		/** Its levels (rooms still in the model) numbered from the lowest up; it starts at and discharges to the lowest. */
		private void elevator(Elevator e)
		{
			inferno.data2.Elevator s = new inferno.data2.Elevator();
			s.name = e.getName();
			// Levels whose room has no node are skipped; an elevator left with no levels is not
			// added.
			for (EgressRoom r : e.getLevels())
				if (d_info.nodeMap.containsKey(r))
				{
					ElevatorLevel l = new ElevatorLevel();
					l.pickupNode = d_info.nodeMap.get(r);
					s.levels.add(l);
				}
			if (s.levels.isEmpty())
				return;
			// Levels are sorted by the lowest z of each pickup node's bounds, and then numbered in
			// that order. Example: minimum z values 6, 0, 3 get levelIds 2, 0, 1.
			s.levels.sort(Comparator.comparingDouble(l -> l.pickupNode.getGeometryBounds().getMinZ()));
			for (int i = 0; i < s.levels.size(); i++)
				s.levels.get(i).levelId = i;
			// Both the start and the discharge are the lowest level.
			s.initNode = s.dischargeNode = s.levels.get(0).pickupNode;
			d_kb.elevatorControl.elevators.add(s);
		}

		// ---------- occupants, profiles, behaviours ----------

		private Occupant occupant(EgressAgent a, int id)
		{
			OccProfile own = a.getProfile();
			// With a parent profile, the parent is converted once through the cache, and the
			// agent's own profile is converted against it. Values equal to the parent's then reuse
			// the parent's converted objects. Without a parent, the own profile is used as is.
			OccProfile shared = own.getProfParent() != null ? own.getProfParent() : own;
			OccProfileSim parent = profile(shared), prof = own == shared ? parent : convert(own, shared, parent);
			Occupant o = new Occupant();
			o.parentProfile = parent;
			o.behavior = behavior(a.getBehavior());
			o.id = id;
			o.name = a.getName();
			o.loc = a.getLocation();
			o.rseed = a.getSeed();
			// Each simulator property that has a model counterpart gets a seed: rseed XOR the
			// product of (its position in PROP_TYPES + 1) and a fixed constant. So every property
			// has its own seed, set by the agent's seed. Properties without a counterpart get no
			// entry.
			List<Object> mprops = new ArrayList<>(OccProfile.PROP_TYPES);
			for (Prop<?> p : OccProfileSim.PROP_TYPES_MAP.values())
			{
				int ix = mprops.indexOf(merlinProp(p.key));
				if (ix >= 0)
					o.seeds.put(p, o.rseed ^ ((ix + 1) * 0x9E3779B97F4A7C15L));
			}
			o.orientSeed = o.getSeed(OccProfileSim.PROP_INIT_ORIENT);
			// r is unseeded; each draw is also given the property's seed.
			Random r = new Random();
			o.avatar = (String) prof.getDistVal(OccProfileSim.PROP_OCCMODEL, r, o.getSeed(OccProfileSim.PROP_OCCMODEL));
			o.maxVel = (float) draw(prof, OccProfileSim.PROP_MAXVEL, o, SI.METER.divide(SI.SECOND));
			// Diameters become radii. With no geometry diameter, the geometry radius equals the
			// occupant radius.
			o.occupantRadius = draw(prof, OccProfileSim.PROP_DIAMETER, o, SI.METER) / 2;
			UnitDouble geom = prof.getProperty(OccProfileSim.PROP_GEOM_DIAMETER);
			o.geometryRadius = geom == null ? o.occupantRadius : geom.get(SI.METER) / 2;
			o.height = (float) draw(prof, OccProfileSim.PROP_HEIGHT, o, SI.METER);
			// The reciprocal of the drawn acceleration time. Example: 0.5 s gives 2 per second.
			o.accelFactor = 1 / draw(prof, OccProfileSim.PROP_ACCEL_TIME, o, SI.SECOND);
			Point3f c = prof.getProperty(OccProfileSim.PROP_COLOR);
			o.visColor = new Color3b(theUtil.toCCb(c.x), theUtil.toCCb(c.y), theUtil.toCCb(c.z));
			// The reaction delay comes from the agent's behaviour, with the agent's seed.
			o.reacTime = (float) a.getBehavior().getDelayVal(r, o.rseed).get(SI.SECOND);
			o.priority = ((Number) prof.getDistVal(OccProfileSim.PROP_PRIORITY_LEVEL, r, o.getSeed(OccProfileSim.PROP_PRIORITY_LEVEL))).doubleValue();
			Double squeeze = prof.getProperty(OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST);
			// With no squeeze factor set, it is 1.
			o.minSqueezeFactor = squeeze == null ? 1 : squeeze.floatValue();
			o.persistTime = (float) draw(prof, OccProfileSim.PROP_PERSIST_TIME, o, SI.SECOND);
			o.collisionResponseTime = (float) draw(prof, OccProfileSim.PROP_COLLISION_RESPONSE_TIME, o, SI.SECOND);
			// The comfort distance is computed from the occupant radius just drawn, so it must
			// come after it.
			o.comfortDist = (float) prof.getComfortDistance(r, o.rseed, new UnitDouble(o.occupantRadius, SI.METER)).get(SI.METER);
			o.slowFactor = (float) draw(prof, OccProfileSim.PROP_SLOW_FACTOR, o, Unit.ONE);
			o.reqAssistedBy = flag(prof, OccProfileSim.PROP_ASSIST, o, r);
			o.requiresAssistance = flag(prof, OccProfileSim.PROP_REQUIRES_ASSISTANCE, o, r);
			o.obeyOnewayDoors = flag(prof, OccProfileSim.PROP_OBEY_ONEWAY_DOORS, o, r);
			o.walkOnMovingTerrain = flag(prof, OccProfileSim.PROP_WALK_ON_ESCALATORS, o, r);
			o.outputTimeHistory = flag(prof, OccProfileSim.PROP_PRINT_EXTRA_OUTPUT, o, r);
			o.localQueueTimeFactor = draw(prof, OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR, o, Unit.ONE);
			o.localTravelTimeFactor = draw(prof, OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR, o, Unit.ONE);
			o.tailTimeFactor = draw(prof, OccProfileSim.PROP_TAIL_TIME_FACTOR, o, Unit.ONE);
			o.currDoorFactor = draw(prof, OccProfileSim.PROP_CURR_DOOR_PREF, o, Unit.ONE);
			o.distTravelledFactor = draw(prof, OccProfileSim.PROP_CURRENT_ROOM_DIST_PENALTY, o, SI.METER);
			o.boundaryLayer = (float) draw(prof, OccProfileSim.PROP_BOUNDARY_LAYER, o, SI.METER);
			o.elevatorWaitTime.maxWaitTime = draw(prof, OccProfileSim.PROP_ELEVATOR_WAIT_TIME, o, SI.SECOND);
			// The heading angle becomes a unit vector in the XY plane. Example: π/2 gives about
			// (0, 1, 0).
			double angle = a.getAngle().get(SI.RADIAN);
			o.orient = new Vector3d(Math.cos(angle), Math.sin(angle), 0);
			o.compRestrictions = prof.getProperty(OccProfileSim.PROP_RESTRICTED_COMPONENTS);
			VehicleBody body = prof.getProperty(OccProfileSim.PROP_VEHICLE_BODY);
			o.bodyShape = body == null ? null : new PolygonShape(body);
			o.fundamental = prof.getProperty(OccProfileSim.PROP_FUNDAMENTAL);
			o.stairSpeed.upSpeed = prof.getProperty(OccProfileSim.PROP_STAIR_SPEED_UP);
			o.stairSpeed.downSpeed = prof.getProperty(OccProfileSim.PROP_STAIR_SPEED_DOWN);
			// The stored stair and ramp fundamental values are applied to the converted profile to
			// get the function.
			o.stairSpeed.upFundamental = prof.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP).apply(prof);
			o.stairSpeed.downFundamental = prof.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN).apply(prof);
			o.rampSpeed.upSpeed = prof.getProperty(OccProfileSim.PROP_RAMP_SPEED_UP);
			o.rampSpeed.downSpeed = prof.getProperty(OccProfileSim.PROP_RAMP_SPEED_DOWN);
			o.rampSpeed.upFundamental = prof.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP).apply(prof);
			o.rampSpeed.downFundamental = prof.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN).apply(prof);
			return o;
		}

		private static double draw(OccProfileSim prof, Prop<?> p, Occupant o, Unit<?> unit)
		{
			// Each draw gets a fresh unseeded Random and the property's seed. The value must be a
			// UnitDouble, and it is converted to unit.
			return ((UnitDouble) prof.getDistVal(p, new Random(), o.getSeed(p))).get(unit);
		}

		private static boolean flag(OccProfileSim prof, Prop<?> p, Occupant o, Random r)
		{
			// True only when the drawn value is Boolean.TRUE; null or anything else gives false.
			return Boolean.TRUE.equals(prof.getDistVal(p, r, o.getSeed(p)));
		}

		/** The model's property of the key (the simulator's keys are the model's), or null. */
		private static Prop<?> merlinProp(String key)
		{
			// A linear scan; null when no model property has the key.
			for (Object p : OccProfile.PROP_TYPES)
				if (((Prop<?>) p).key.equals(key))
					return (Prop<?>) p;
			return null;
		}

		private OccProfileSim profile(OccProfile p)
		{
			// Each model profile is converted only once, with no base.
			OccProfileSim s = d_profiles.get(p);
			if (s == null)
				d_profiles.put(p, s = convert(p, null, null));
			return s;
		}

		/**
		 * The profile in the simulator's terms. Values equal to those of base take over baseSim's
		 * (converted) objects; a value is defined when it differs from the model's default.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		private OccProfileSim convert(OccProfile p, OccProfile base, OccProfileSim baseSim)
		{
			OccProfileSim s = new OccProfileSim();
			for (Object o : OccProfile.PROP_TYPES)
			{
				Prop mp = (Prop) o;
				Object v = p.getProperty(mp);
				// A value counts as defined when it differs from the property's default;
				// Objects.equals also handles nulls.
				boolean defined = !Objects.equals(v, mp.defVal);
				Prop sp = OccProfileSim.PROP_TYPES_MAP.get(mp.key);
				// The model's shape maps to the simulator's vehicle body, and it is defined only
				// when a vehicle shape is set.
				if (mp == OccProfile.PROP_SHAPE)
				{
					OccProfile.OccShape shape = (OccProfile.OccShape) v;
					sp = OccProfileSim.PROP_VEHICLE_BODY;
					defined = shape.vehicleShape != null;
					v = shape;
				}
				// Model properties without a simulator key are left out.
				if (sp == null)
					continue;
				// A value equal to the base's reuses the base's converted object, so the parent
				// and child share one instance.
				if (base != null && Objects.equals(v, base.getProperty(mp)))
					s.set(sp, baseSim.getProperty(sp), defined);
				else
					s.set(sp, simValue(v), defined);
			}
			return s;
		}

		/** A profile value in the simulator's terms. */
		@SuppressWarnings({"unchecked", "rawtypes"})
		private Object simValue(Object v)
		{
			// ConstProfileFunction is converted by calling simValue again on its inner function.
			if (v instanceof IFunction1d.Linear)
				return new inferno.data2.value.IFunction1d.Linear(((IFunction1d.Linear) v).getX(), ((IFunction1d.Linear) v).getY());
			if (v instanceof OccProfile.ConstProfileFunction)
				return new OccProfileSim.ConstProfileFunction((inferno.data2.value.IFunction1d) simValue(((OccProfile.ConstProfileFunction) v).function));
			if (v instanceof OccProfile.FromLevelFundamental)
				return OccProfileSim.FromLevelFundamental.INSTANCE;
			// The spacing type is mapped by enum name, so the simulator's enum must have a
			// constant of the same name; valueOf throws otherwise.
			if (v instanceof OccProfile.Spacing)
				return new OccProfileSim.Spacing(OccProfileSim.Spacing.Type.valueOf(((OccProfile.Spacing) v).type.name()), ((OccProfile.Spacing) v).val);
			if (v instanceof OccProfile.OccShape)
			{
				OccProfile.OccShape shape = (OccProfile.OccShape) v;
				// Without a vehicle shape there is no body, so the value is null.
				if (shape.vehicleShape == null)
					return null;
				VehicleBody b = new VehicleBody();
				b.innerPoints = shape.vehicleShape.getBodyPoints(new Point3d(), 0);
				// a Polygon shape keeps no height of its own: the default occupant height, as a new profile's cylinder has
				b.height = (shape.height != null ? shape.height : OccProfile.PROP_HEIGHT.defVal).getAvg().get(SI.METER);
				return b;
			}
			if (v instanceof OccProfile.CompRestrictions)
				return restrictions((OccProfile.CompRestrictions) v);
			// An urn is treated as an avatar urn by checking its first key only.
			if (v instanceof IUrn && !((IUrn<?>) v).getWeights().isEmpty() && ((IUrn<?>) v).getWeights().keySet().iterator().next() instanceof IAvatar)
			{
				// Weights are merged by avatar name, and ShapeAvatar maps to the empty key.
				// Avatars with the same name have their weights summed; example: weights 1 and 2
				// under one name give 3.
				Map<String, Double> w = new LinkedHashMap<>();
				((IUrn<IAvatar>) v).getWeights().forEach((av, x) -> w.merge(av == ShapeAvatar.INSTANCE ? "" : av.getName(), x, Double::sum));
				return UrnUtil.newUrn(w);
			}
			// Any other value is passed on unchanged.
			return v;
		}

		/** The nodes the restrictions refuse (every mapped component the restriction does not allow). */
		private OccProfileSim.CompRestrictions restrictions(OccProfile.CompRestrictions r)
		{
			OccProfileSim.CompRestrictions s = new OccProfileSim.CompRestrictions();
			// The listed objects are fetched once for every node check.
			Collection<IMerlinObj> listed = r.getObjs(IMerlinObj.class);
			d_info.nodeMap.forEach((c, n) -> {
				// Stair is checked before corridor, because a stair is also a corridor.
				OccProfile.CompRestrictions.CompRestrictionsInfo i = c instanceof EgressDoor ? r.doorInfo
						: c instanceof EgressStair ? r.stairInfo : c instanceof EgressCorridor ? r.rampInfo : r.roomInfo;
				// FROM_LIST: a node is allowed when it is listed, unless the list is of rejected
				// ones, in which case being listed forbids it. Any other mode allows everything
				// except NONE.
				boolean allowed = i.mode == OccProfile.CompRestrictions.Mode.FROM_LIST ? i.rejected != listed.contains(c)
						: i.mode != OccProfile.CompRestrictions.Mode.NONE;
				if (!allowed)
					s.nodes.add(n);
			});
			// Whether elevator use follows the behaviour, copied from the elevator restriction's
			// mode.
			s.elevatorsFromBehavior = r.elevatorInfo.mode == OccProfile.CompRestrictions.Mode.FROM_BEHAVIOR;
			return s;
		}

		/** The behaviour with its actions as goals (behaviours it switches to are converted too). */
		@SuppressWarnings("unchecked")
		private BehaviorSim behavior(Behavior b)
		{
			// Cached behaviours are returned at once.
			BehaviorSim s = d_behaviors.get(b);
			if (s != null)
				return s;
			// The behaviour is cached before its actions are converted. A ChangeBehavior cycle (A
			// to B to A) then gets the partly built A instead of recursing without end.
			d_behaviors.put(b, s = new BehaviorSim(b.getName(), b.getColor()));
			for (IBehaviorAction a : b.flatten(IBehaviorAction.class))
			{
				// GotoExits, Wait and ChangeBehavior become goals in action order. Any other
				// action is reported on standard error and skipped.
				if (a instanceof GotoExits)
					s.goals.add(new ExitGoal(null));
				else if (a instanceof Wait)
					s.goals.add(new WaitGoal(((Wait) a).getWaitTime()));
				else if (a instanceof ChangeBehavior)
				{
					// Target weights are summed per converted behaviour, and each target goes
					// through the cache.
					Map<BehaviorSim, Double> w = new LinkedHashMap<>();
					((IUrn<Behavior>) a.getProperty(ChangeBehavior.TARGET)).getWeights().forEach((t, x) -> w.merge(behavior(t), x, Double::sum));
					s.goals.add(new ChangeBehaviorGoal(UrnUtil.newUrn(w)));
				}
				else
					System.err.println("[InfernoUtil] No simulator goal for " + a.getName());
			}
			return s;
		}
	}
}
