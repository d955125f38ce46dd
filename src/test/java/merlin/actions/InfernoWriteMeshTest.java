/*
 * Builds a small model with buildModel and writes it through WriteMesh.writeInputFile into a
 * temporary folder. write() then splits run.txt into sections keyed by their bracketed header
 * lines, and each test checks particular lines. Some tests change the profile, occupants, sources,
 * elevators or views before writing, or write to the knowledge base directly. JUnit creates a new
 * instance for each test, so every test starts from fresh data.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import inferno.sim.OccSource;
import inferno.sim.Param;

import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.camera.CameraTourKeyFrame;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.Wait;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Writes a small model (two rooms joined by a door, an exit door, a stair, two occupants with a profile
 * and behaviours) as simulator input and reads its sections back.
 */
public class InfernoWriteMeshTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fresh data for each test, because JUnit 4 makes a new test instance per test method.
	 */
	private final MerlinData md = new MerlinData(false);
	/**
	 * The first profile of the new data, the same object buildModel sets to 1.5 m/s, so changes
	 * made through prof reach every occupant that uses it.
	 */
	private final OccProfile prof = md.profiles.getMembers(OccProfile.class).iterator().next();
	/**
	 * Set by build; the restriction and source tests refer to room B.
	 */
	private EgressRoom roomB;

	private static Point3d p(double x, double y, double z)
	{
		return new Point3d(x, y, z);
	}

	/**
	 * One face on the z = 0 plane; the extra corners at y 1 and y 2 split the side into an edge
	 * that lies exactly on a door's segment.
	 */
	private static EgressRoom room(String name, Point3d... pts)
	{
		Model m = new Model();
		m.addPolygonFace(1, new Plane3d(0, 0, 1, 0), pts);
		return new EgressRoom(name, m);
	}

	/** A door as generated, its rooms found from their edges. */
	private static EgressDoor door(String name, double x1, double x2)
	{
		return new EgressDoor(name, false, null, null, new LineSeg3D(p(x1, 1, 0), p(x1, 2, 0)), new LineSeg3D(p(x2, 1, 0), p(x2, 2, 0)),
				new Point3d[] {p(x1, 1, 0), p(x2, 1, 0), p(x2, 2, 0), p(x1, 2, 0)});
	}

	/**
	 * Keeps room B for the tests that point at it.
	 */
	private void build()
	{
		roomB = buildModel(md);
	}

	/**
	 * The model: A [0,4]x[0,4] and B [4.2,8]x[0,4] joined by door D1; exit door D2 left of A; a stair right
	 * of B; occupants in A (behaviour: wait 5 s, then change to the exit behaviour) and B (exit); the
	 * profile's speed is 1.5 m/s. Returns room B.
	 */
	static EgressRoom buildModel(MerlinData md)
	{
		Floor f = md.floors.getActive();
		EgressRoom roomA = room("A", p(0, 0, 0), p(4, 0, 0), p(4, 1, 0), p(4, 2, 0), p(4, 4, 0), p(0, 4, 0), p(0, 2, 0), p(0, 1, 0));
		EgressRoom roomB = room("B", p(4.2, 0, 0), p(8, 0, 0), p(8, 1, 0), p(8, 2, 0), p(8, 4, 0), p(4.2, 4, 0), p(4.2, 2, 0), p(4.2, 1, 0));
		f.add(roomA);
		f.add(roomB);
		f.add(door("D1", 4, 4.2));
		f.add(door("D2", 0, -0.2));
		// The stair runs from B's right edge at height 0 to x = 10 at height 1, with 0.18 m and
		// 0.28 m as its two step sizes, which appear as "0: 4 0.18 0.28" in the stairs section.
		f.add(new EgressStair("S", null, null, new LineSeg(p(8, 1, 0), p(8, 2, 0)), new LineSeg(p(10, 1, 1), p(10, 2, 1)),
				new UnitDouble(0.18, SI.METER), new UnitDouble(0.28, SI.METER), new Point3d[] {p(8, 1, 0), p(10, 1, 1), p(10, 2, 1), p(8, 2, 0)}));
		OccProfile prof = md.profiles.getMembers(OccProfile.class).iterator().next();
		prof.setProperty(OccProfile.PROP_MAXVEL, new ConstantCurve<>(new UnitDouble(1.5, SI.METER.divide(SI.SECOND))));
		// The first existing behaviour acts as the exit behaviour; its script is written as goto
		// exit any.
		Behavior exit = md.behaviors.getMembers(Behavior.class).iterator().next();
		Behavior waitThenExit = new Behavior("Wait", new Wait(new ConstantCurve<>(new UnitDouble(5, SI.SECOND))));
		// Appended after the wait, so the behaviour waits first and then switches to exit.
		waitThenExit.add(new ChangeBehavior(new Urn<>(exit)));
		md.behaviors.add(waitThenExit);
		agent(md, prof, waitThenExit, p(1, 1, 0));
		agent(md, prof, exit, p(5, 3, 0));
		return roomB;
	}

	private static EgressAgent agent(MerlinData md, OccProfile profile, Behavior b, Point3d at)
	{
		EgressAgent a = new EgressAgent(new OccProfile(profile), b, OccProfile.newSeed());
		// Names follow the member count, so the first agent is Occ0.
		a.setName("Occ" + md.agents.getMembers().size());
		a.setLocation(new OccLocation(null, new ArrayList<>(), false, false, at));
		md.agents.add(a);
		return a;
	}

	/** Writes the input file and returns its sections: header to lines. */
	private Map<String, List<String>> write(InfernoUtil.KBInfo kb, Param param) throws Exception
	{
		File dir = tmp.getRoot();
		WriteMesh.writeInputFile(md, dir, "run", kb, param);
		Map<String, List<String>> sections = new LinkedHashMap<>();
		List<String> cur = null;
		// Header lines start a new section list and blank lines are dropped; the LinkedHashMap
		// keeps the sections in file order.
		for (String line : Files.readAllLines(new File(dir, "run.txt").toPath(), StandardCharsets.UTF_8))
			if (line.startsWith("["))
				sections.put(line, cur = new ArrayList<>());
			else if (!line.isEmpty())
				cur.add(line);
		return sections;
	}

	private Map<String, List<String>> write() throws Exception
	{
		// Builds the parameters for the base name run in the temporary folder, then the knowledge
		// base from them.
		Param param = InfernoUtil.mkInfernoParam(null, md, tmp.getRoot(), "run", false);
		return write(InfernoUtil.mkInfernoKB(md, param, false, new ArrayList<>()), param);
	}

	@Test
	public void smallModelIsWrittenSectionBySection() throws Exception
	{
		build();
		Map<String, List<String>> s = write();
		assertEquals(List.of("8"), s.get("[version]"));
		assertTrue(s.get("[param]").stream().anyMatch(l -> l.matches("imported_geom +\".*run_geom\\.txt\"")));
		assertTrue(new File(tmp.getRoot(), "run_views.txt").exists());
		assertEquals(List.of("0: \"Floor 0.0 m\" 0.0"), s.get("[floors]"));
		List<String> nodes = s.get("[nodes]");
		// Five nodes in order: A 0, B 1, D1 2, D2 3, S 4.
		assertEquals(5, nodes.size());
		assertTrue(nodes.get(0).startsWith("0: \"A\" ") && nodes.get(4).startsWith("4: \"S\" "));
		assertEquals(List.of("0: 4 0.18 0.28"), s.get("[stairs]"));
		// D1 (node 2) joins A (0) and B (1); exit D2 (node 3) has only A
		assertEquals(List.of("0: 2 1.0 0 1 - - -", "1: 3 1.0 0 - - - -"), s.get("[doors]"));
		List<String> edges = s.get("[edges]");
		// Door node 2 appears in exactly two door edges and exit node 3 in one exit_door edge.
		assertEquals(2, edges.stream().filter(e -> e.matches("\\d+: door +2 .*")).count());
		assertEquals(1, edges.stream().filter(e -> e.matches("\\d+: exit_door 3 .*")).count());
		assertTrue(s.get("[navmesh]").stream().anyMatch(t -> t.matches("\\d+: 4 stair .*")));
		assertTrue(s.get("[navmesh]").stream().anyMatch(t -> t.matches("\\d+: 1 open .*")));
		// behaviours: the waiting one first (first occupant's), then the exit one it changes to
		List<String> beh = s.get("[behaviors]");
		assertTrue(beh.get(0), beh.get(0).contains("\"script\":\"wait curve 1; change_behavior 2\""));
		assertTrue(beh.get(1), beh.get(1).contains("\"script\":\"goto exit any\""));
		List<String> dist = s.get("[distributions]");
		// Distribution 0 is the profile's constant 1.5 m/s speed.
		assertTrue(dist.get(0), dist.get(0).startsWith("0: {") && dist.get(0).contains("\"val\":\"1.5 m"));
		assertTrue(dist.get(2), dist.get(2).contains("\"urn\":[{\"1\":1.0}]") && dist.get(2).contains("\"int\""));
		assertEquals(1, s.get("[profiles]").size());
		// The profile refers to its speed through distribution 0.
		assertTrue(s.get("[profiles]").get(0).contains("\"OccProfile.MAXVEL\":0"));
		List<String> occs = s.get("[occupants]");
		assertEquals(2, occs.size());
		// The occupant in B uses profile 0 and behaviour 1 and writes no MAXVEL of its own,
		// because its copy kept the profile's value.
		assertTrue(occs.get(1), occs.get(1).contains("\"profile\":0") && occs.get(1).contains("\"behavior\":1")
				&& occs.get(1).contains("\"loc\":\"5.0 3.0 0.0\"") && !occs.get(1).contains("MAXVEL"));
	}

	@Test
	public void occupantValuesAreTheAgentsDrawsAndOnlyOwnValuesAreWritten() throws Exception
	{
		build();
		// The shoulder width becomes a uniform draw between 0.4 m and 0.6 m, so each agent holds
		// its own value.
		prof.setProperty(OccProfile.PROP_SHAPE, new OccProfile.OccShape(null, new UniformCurve(new UnitDouble(0.4, SI.METER),
				new UnitDouble(0.6, SI.METER)), null, OccProfile.PROP_HEIGHT.defVal, 0.7));
		EgressAgent own = agent(md, prof, md.behaviors.getMembers(Behavior.class).iterator().next(), p(2, 3, 0));
		own.getProfile().setProperty(OccProfile.PROP_MAXVEL, new ConstantCurve<>(new UnitDouble(0.8, SI.METER.divide(SI.SECOND))));
		InfernoUtil.KBInfo kb = InfernoUtil.mkInfernoKB(md, new Param(), false, new ArrayList<>());
		// Each occupant's radius in the knowledge base is half of its agent's own width, for
		// example 0.5 m giving 0.25 m, so no fresh value is drawn.
		for (int i = 0; i < 3; i++)
		{
			EgressAgent a = (EgressAgent) md.agents.getMembers().toArray()[i];
			assertEquals(a.getShoulderWidth().get(SI.METER), 2 * kb.kb.getOccs().get(i).occupantRadius, 1e-9);
		}
		List<String> occs = write().get("[occupants]");
		// The third occupant's own speed of 0.8 is written on its line.
		assertTrue(occs.get(2), occs.get(2).contains("\"OccProfile.MAXVEL\":\"0.8\""));
		// The first occupant writes neither the speed nor the diameter, since neither was set on
		// it directly.
		assertTrue(occs.get(0), !occs.get(0).contains("MAXVEL") && !occs.get(0).contains("OccProfile.DIAMETER"));
	}

	@Test
	public void restrictedRoomsAreListedByNode() throws Exception
	{
		build();
		OccProfile.CompRestrictions r = new OccProfile.CompRestrictions();
		r.roomInfo.mode = OccProfile.CompRestrictions.Mode.FROM_LIST;
		// Restricting to B from a list is written as component 1 with action reject, and the
		// profile refers to restriction 0.
		r.addAll(List.of(roomB));
		prof.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, r);
		Map<String, List<String>> s = write();
		List<String> rs = s.get("[component-restrictions]");
		assertEquals(1, rs.size());
		assertTrue(rs.get(0), rs.get(0).contains("\"components\":[1]") && rs.get(0).contains("\"action\":\"reject\""));
		assertTrue(s.get("[profiles]").get(0).contains("\"OccProfile.RESTRICTED_COMPONENTS\":0"));
	}

	@Test
	public void sourceWithoutGroupTemplatesIsWritten() throws Exception
	{
		build();
		Param param = new Param();
		InfernoUtil.KBInfo kb = InfernoUtil.mkInfernoKB(md, param, false, new ArrayList<>());
		OccSource src = new OccSource();
		src.name = "Src";
		// The source reuses the first occupant's parent profile, behaviour and flow, and is added
		// to the knowledge base after it is built.
		src.profileUrn = new Urn<>(kb.kb.getOccs().get(0).parentProfile);
		src.behaviorUrn = new Urn<>(kb.kb.getOccs().get(0).behavior);
		src.flowrate = kb.kb.getOccs().get(0).fundamental;
		kb.kb.getOccSources().add(src);
		param.imported_geom = new File(tmp.getRoot(), "g.txt").getPath();
		param.views = new File(tmp.getRoot(), "v.txt").getPath();
		// Every listed parameter is given the text x; only the source line is checked after
		// writing.
		for (String n : new String[] {"show_vis", "dt_init", "max_time", "dt_csv_data", "dt_vis", "dt_wall_meta", "dt_snapshot",
				"reactive_steering", "inertia", "handle_collisions", "vel_from_density", "density_max", "specific_flowrate_max",
				"door_flow_from_density", "door_flow_density_min", "door_flow_density_max", "boundary_layer", "low_speed_threshold",
				"max_trim_error", "min_flowrate_factor", "occ_csv_file_as_one", "measurement_region_seekspeed", "out_occ_time_history",
				"out_geom_time_history", "out_room_usage", "out_door_usage", "out_summary", "out_performance", "out_snapshot_base", "out_results"})
			param.set(n, "x");
		List<String> srcs = write(kb, param).get("[occupant-sources]");
		assertEquals(1, srcs.size());
		assertTrue(srcs.get(0), srcs.get(0).contains("\"name\":\"Src\"") && !srcs.get(0).contains("groupTemplates"));
	}

	/** A source in B (10 occupants at 2 per s); an elevator serving U (3 m up, node 5) and B, listed top first. */
	@Test
	public void sourcesAndElevatorsOfTheModelAreWritten() throws Exception
	{
		build();
		Model m = new Model();
		// Room U lies 3 m up over B's footprint, on the plane at that height.
		m.addPolygonFace(1, new Plane3d(0, 0, 1, -3), p(4.2, 0, 3), p(8, 0, 3), p(8, 4, 3), p(4.2, 4, 3));
		EgressRoom up = new EgressRoom("U", m);
		md.floors.getActive().add(up);
		md.occSources.add(new OccSourceObj("Src", roomB, prof, md.behaviors.getMembers(Behavior.class).iterator().next(), 2, 10));
		md.elevators.add(new Elevator("E", List.of(up, roomB)));
		Map<String, List<String>> s = write();
		String src = s.get("[occupant-sources]").get(0);
		// The source sits in B, component 1, whose lower corner is (4.2, 0, 0).
		assertTrue(src, src.contains("\"component\":1") && src.contains("\"min\":\"(4.2, 0.0, 0.0)\"") && src.contains("\"behaviors\":"));
		// Reads the source's flow-rate function id from its line and uses it as a position in the
		// functions section, which assumes function lines appear in id order.
		String flow = s.get("[functions]").get(Integer.parseInt(src.replaceAll(".*\"flowrate\":(\\d+).*", "$1")));
		// 10 occupants at 2 per second take 5 s, so the rate stays at 2 from 0 to 5 s and then
		// drops to 0.
		assertTrue(flow, flow.contains("\"x\":[0.0,5.0,5.0]") && flow.contains("\"y\":[2.0,2.0,0.0]"));
		assertTrue(s.get("[elevators]").get(0).contains("\"initial_floor\":1"));
		assertTrue(s.get("[elevator-discharge]").get(0).startsWith("0: 1, "));
		List<String> levels = s.get("[elevator-level-data]");
		// The two level lines name node 1 (B) and node 5 (U).
		assertTrue(levels.get(0).startsWith("0, 1, 0, ") && levels.get(1).startsWith("0, 5, 1, "));
	}

	@Test
	public void savedViewsGoToTheViewsFileAndCameras() throws Exception
	{
		build();
		CameraTourKeyFrame view = new CameraTourKeyFrame();
		// Eye at (1, 2, 3), looking at the origin, with z as up.
		view.setCameraState(new CameraRecord(p(1, 2, 3), p(0, 0, 0), new Vector3d(0, 0, 1)));
		md.sceneGeom.add(view);
		Map<String, List<String>> s = write();
		String views = Files.readString(new File(tmp.getRoot(), "run_views.txt").toPath());
		assertTrue(views, views.contains("\"eye\":[1.0,2.0,3.0]") && views.contains("\"up\":[0.0,0.0,1.0]"));
		assertEquals(1, s.get("[cameras]").size());
		assertTrue(s.get("[cameras]").get(0).contains("3D 0.7853981633974483 (1.0 2.0 3.0) (0.0 0.0 0.0) (0.0 0.0 1.0)"));
	}

	@Test
	public void geometryFileHoldsEachComponentsTriangles() throws Exception
	{
		build();
		File f = new File(tmp.getRoot(), "vis.txt");
		// Writes the geometry file on its own, without the input file.
		WriteVis.writeVis(md, f, false);
		List<String> lines = Files.readAllLines(f.toPath());
		int a = lines.indexOf("\"A\" 0.78431374 0.78431374 0.78431374 1.0");
		assertTrue(a >= 0);
		assertEquals("", lines.get(a + 9)); // A: eight triangles fanned from its centre
		// A triangle line holds nine numbers, three coordinates for each of its three corners.
		assertEquals(9, lines.get(a + 1).split(" ").length);
		assertTrue(lines.contains("\"S\" 0.47058824 0.5882353 0.78431374 1.0"));
	}

	/** Sources and behaviours find their urn's distribution by rebuilding the index urn; ids above 127 are new Integers. */
	@Test
	public void rebuiltIndexUrnFindsItsDistribution()
	{
		IUrn<String> urn = UrnUtil.newUrn(Map.of("a", 1.0));
		Map<IDistributedVal<?>, Integer> distIDs = new LinkedHashMap<>();
		// The mapper gives a new Integer for each call, so this lookup succeeds only if rebuilt
		// urns compare equal by value rather than by identity.
		distIDs.put(WriteMesh.toIndexUrn(urn, x -> Integer.valueOf(1000)), 0);
		assertEquals(Integer.valueOf(0), distIDs.get(WriteMesh.toIndexUrn(urn, x -> Integer.valueOf(1000))));
	}
}
