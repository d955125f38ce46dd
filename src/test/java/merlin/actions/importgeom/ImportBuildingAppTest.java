package merlin.actions.importgeom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.BeforeClass;
import org.junit.Test;

import merlin.MerlinApp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.actions.floorextract.GenerateModelPropsDlg;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.RestorableProperties;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;

import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * File > Import of a small OBJ building through the CAD importer, then Model > Generate Model from BIM on it, in the
 * running program (its licence check left in force, refusing).
 */
public class ImportBuildingAppTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> new MerlinApp(new String[0]));
	}

	/** The vertices of the OBJ text made so far: 0 starts a new file. */
	public static int s_verts;

	/** OBJ text of a group holding an axis-aligned box, faces counter-clockwise seen from outside. */
	public static String box(String name, double x0, double y0, double z0, double x1, double y1, double z1)
	{
		StringBuilder sb = new StringBuilder("g " + name + "\nusemtl grey\n");
		for (int i = 0; i < 8; i++)
			sb.append("v " + ((i & 1) == 0 ? x0 : x1) + " " + ((i & 2) == 0 ? y0 : y1) + " " + ((i & 4) == 0 ? z0 : z1) + "\n");
		int[][] faces = { {0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5} };
		for (int[] f : faces)
			sb.append("f " + (s_verts + f[0] + 1) + " " + (s_verts + f[1] + 1) + " " + (s_verts + f[2] + 1) + " " + (s_verts + f[3] + 1) + "\n");
		s_verts += 8;
		return sb.toString();
	}

	/** OBJ text of a group holding horizontal rectangles (x0, y0, x1, y1, z), facing up. */
	public static String flat(String name, double[]... rects)
	{
		StringBuilder sb = new StringBuilder("g " + name + "\nusemtl floor\n");
		for (double[] r : rects)
		{
			sb.append("v " + r[0] + " " + r[1] + " " + r[4] + "\nv " + r[2] + " " + r[1] + " " + r[4] + "\nv " + r[2] + " " + r[3] + " " + r[4]
							+ "\nv " + r[0] + " " + r[3] + " " + r[4] + "\n");
			sb.append("f " + (s_verts + 1) + " " + (s_verts + 2) + " " + (s_verts + 3) + " " + (s_verts + 4) + "\n");
			s_verts += 4;
		}
		return sb.toString();
	}

	/** Imports the OBJ text into a new empty model through the CAD importer (past its file chooser and wizard). */
	public static MerlinData importObj(String obj) throws Exception
	{
		File dir = Files.createTempDirectory("bldg").toFile();
		Files.writeString(new File(dir, "b.mtl").toPath(), "newmtl floor\nKd 0.5 0.5 0.5\nnewmtl grey\nKd 0.8 0.8 0.8\n");
		File file = new File(dir, "b.obj");
		Files.writeString(file.toPath(), "mtllib b.mtl\n" + obj);
		MerlinApp app = MerlinApp.getApp();
		MerlinData md = app.getData();
		SwingUtilities.invokeAndWait(() -> md.reset());
		ImportCAD importer = new ImportCAD();
		ImportOptions opts = new ImportOptions(md);
		opts.reset(file);
		opts.set(CadImportUI.WARNINGS, new WarningReport(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0));
		boolean[] ok = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			importer.getCard(opts);
			ok[0] = Import.open(app, md, file.getPath(), importer, opts);
		});
		assertTrue(ok[0]);
		return md;
	}

	/** The building: two slabs with a wall between them, its opening holding a door; a stair of four treads beyond. */
	public static String building()
	{
		s_verts = 0;
		return flat("Slab 1", new double[] {0, 0, 4, 4, 0}) + flat("Slab 2", new double[] {4, 0, 8, 4, 0})
						+ box("Wall 1", 3.9, 0, 0, 4.1, 1.5, 3) + box("Wall 2", 3.9, 2.5, 0, 4.1, 4, 3) + box("Wall 3", 3.9, 1.5, 2.1, 4.1, 2.5, 3)
						+ box("Door 1", 3.95, 1.5, 0, 4.05, 2.5, 2.1)
						+ flat("Stair 1", new double[] {8, 0, 8.3, 1.2, 0.18}, new double[] {8.3, 0, 8.6, 1.2, 0.36}, new double[] {8.6, 0, 8.9, 1.2, 0.54},
										new double[] {8.9, 0, 9.2, 1.2, 0.72});
	}

	/** Generates from the model's floors, stairs, ramps and doors with the settings, without the dialog. */
	@SuppressWarnings("unchecked")
	public static void generate(MerlinData md, Object... settings) throws Exception
	{
		RestorableProperties props = md.actionProps.clone();
		for (int i = 0; i < settings.length; i += 2)
			props.set((Prop<Object>) settings[i], settings[i + 1]);
		new GenerateModelFromBIM(false).extractFloor(MerlinApp.getApp(), md, new ArrayList<>(md.sceneGeom.flatten(ImportedGeom.class, ig -> ig.getImportedType() != ImportType.OBSTRUCTION)), props);
	}

	/** Summed area of each generated room, by name. */
	private static Map<String, Double> rooms(MerlinData md)
	{
		Map<String, Double> rooms = new TreeMap<>();
		md.floors.flatten(EgressRoom.class).forEach(r -> rooms.put(r.getName(), r.getModel().getFaces().stream().mapToDouble(Face::getArea).sum()));
		return rooms;
	}

	@Test
	public void importedBuildingGeneratesRoomsDoorAndStair() throws Exception
	{
		MerlinData md = importObj(building());
		List<ImportType> types = new ArrayList<>();
		md.sceneGeom.flatten(ImportedGeom.class).forEach(ig -> types.add(ig.getImportedType()));
		assertEquals(List.of(ImportType.FLOOR, ImportType.FLOOR, ImportType.OBSTRUCTION, ImportType.OBSTRUCTION, ImportType.OBSTRUCTION,
						ImportType.DOOR, ImportType.STAIR), types);
		assertEquals(2, md.materials.getMembers().size());

		// Model > Generate Model from BIM, its settings dialog answered with Generate
		UIHook hook = GenerateModelFromBIM.UI_HOOK_GLOBAL;
		assertTrue(hook.isEnabled());
		assertFalse(GenerateModelFromBIM.UI_HOOK_CONTEXT.isEnabled());
		SwingUtilities.invokeAndWait(() -> md.selection.set(md.sceneGeom.flatten(ImportedGeom.class).iterator().next()));
		assertTrue(GenerateModelFromBIM.UI_HOOK_CONTEXT.isEnabled());
		Thread clicker = new Thread(() -> {
			for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; )
			{
				for (Window w : Window.getWindows())
					if (w instanceof GenerateModelPropsDlg && w.isShowing())
					{
						SwingUtilities.invokeLater(() -> ((GenerateModelPropsDlg) w).getButton(1).doClick());
						return;
					}
				Thread.onSpinWait();
			}
		});
		clicker.start();
		hook.actionPerformed(null);
		clicker.join();

		Map<String, Double> rooms = rooms(md);
		// each slab less the wall and half the door's depth; the stair's top tread
		assertEquals(Set.of("Slab 1", "Slab 2", "Stair 1"), rooms.keySet());
		assertEquals(15.65, rooms.get("Slab 1"), 1e-6);
		assertEquals(15.65, rooms.get("Slab 2"), 1e-6);
		assertEquals(0.36, rooms.get("Stair 1"), 1e-6);
		EgressDoor door = md.floors.flatten(EgressDoor.class).iterator().next();
		Point3d[][] edges = door.getEdges();
		assertEquals(8.0, Math.abs(edges[0][0].x + edges[1][0].x), 1e-6);
		assertEquals(0.1, Math.abs(edges[0][0].x - edges[1][0].x), 1e-6);
		assertEquals(1.0, edges[0][0].distance(edges[0][1]), 1e-6);
		EgressStair stair = md.floors.flatten(EgressStair.class).iterator().next();
		assertEquals(0.18, stair.getRise().get(SI.METER), 1e-6);
		assertEquals(0.3, stair.getRun().get(SI.METER), 1e-6);

		Undo.undo(md);
		assertTrue(md.floors.flatten(EgressRoom.class).isEmpty());
		Undo.undo(md);
		assertTrue(md.sceneGeom.flatten(ImportedGeom.class).isEmpty());
		assertTrue(md.materials.getMembers().isEmpty());
	}

	@Test
	public void slopeHeadroomAndSizeDecideTheWalkableFloor() throws Exception
	{
		s_verts = 0;
		// a slab with a table (below head height) and a lamp (above) over it; a gentle and a steep ramp; a tiny slab
		MerlinData md = importObj(flat("Slab 1", new double[] {0, 0, 4, 4, 0}) + box("Table", 1, 1, 0.7, 2, 2, 0.75) + box("Lamp", 2.5, 2.5, 2, 3.5, 3.5, 2.1)
						+ flat("Slab 2", new double[] {10, 0, 10.1, 0.1, 0})
						+ "g Ramp 1\nv 5 0 0\nv 7 0 0.5\nv 7 1 0.5\nv 5 1 0\nf -4 -3 -2 -1\n" + "g Ramp 2\nv 8 0 0\nv 9 0 1.2\nv 9 1 1.2\nv 8 1 0\nf -4 -3 -2 -1\n");
		generate(md);
		Map<String, Double> rooms = rooms(md);
		assertEquals(Set.of("Slab 1", "Ramp 1"), rooms.keySet());
		assertEquals(15, rooms.get("Slab 1"), 1e-6);
		Undo.undo(md);
		// a higher head height takes the lamp too; a steeper slope allowed takes the steep ramp
		generate(md, GenerateModelFromBIM.HEAD_HEIGHT, new UnitDouble(2.2, SI.METER), GenerateModelFromBIM.MAX_SLOPE, new UnitDouble(60, NonSI.DEGREE_ANGLE));
		rooms = rooms(md);
		assertEquals(Set.of("Slab 1", "Ramp 1", "Ramp 2"), rooms.keySet());
		assertEquals(14, rooms.get("Slab 1"), 1e-6);
		Undo.undo(md);
		try
		{
			// the slope limit is strict: no slope allowed leaves no floor at all
			generate(md, GenerateModelFromBIM.MAX_SLOPE, new UnitDouble(0, NonSI.DEGREE_ANGLE));
			fail();
		}
		catch (Exception e)
		{
			assertEquals("There was no geometry matching the specified criteria.", e.getMessage());
		}
	}

	@Test
	public void onlyClosedSolidsHideTheFloorInsideThem() throws Exception
	{
		s_verts = 0;
		// a slab under an open-bottomed hood (a shell, no solid), and a closed box beside it
		String slab = flat("Slab 1", new double[] {0, 0, 4, 4, 0}), hood = box("Hood", -1, -1, -0.5, 5, 5, 3);
		// drop the hood's first face, its bottom
		hood = hood.substring(0, hood.indexOf("f ")) + hood.substring(hood.indexOf("\n", hood.indexOf("f ")) + 1);
		MerlinData md = importObj(slab + hood + box("Pillar", 10, 10, 0, 11, 11, 3));
		generate(md);
		assertEquals(16, rooms(md).get("Slab 1"), 1e-6);
	}

	@Test
	public void doorWidthNarrowsTheDoorAndNamesMayComeFromTheModel() throws Exception
	{
		MerlinData md = importObj(building());
		ImportedGeom door = md.sceneGeom.flatten(ImportedGeom.class, ig -> ig.isA(ImportType.DOOR)).iterator().next();
		door.set(ImportedGeom.PROP_DOOR_WIDTH, new UnitDouble(0.6, SI.METER));
		generate(md, GenerateModelFromBIM.NAME_FROM_IMPORTED_GEOM, false);
		EgressDoor d = md.floors.flatten(EgressDoor.class).iterator().next();
		AABox b = new AABox(d.getCap());
		assertEquals(0.6, b.getDepth(), 1e-6);
		assertEquals(2.0, b.getCenter().y, 1e-6);
		// not named after the imported objects: numbered by the model
		List<String> names = new ArrayList<>(rooms(md).keySet());
		names.add(d.getName());
		names.add(md.floors.flatten(EgressStair.class).iterator().next().getName());
		assertEquals(List.of("Room1", "Room2", "Room3", "Door1", "Stair1"), names);
	}
}
