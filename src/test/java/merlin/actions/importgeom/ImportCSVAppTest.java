/*
 * Imports a CSV of occupant positions into a running app's model. It checks the refusal for a new
 * model, the placement, the selection, the warning and the undo. A 5 by 5 room at z 0 is added
 * first so that positions can fall inside it. The first Import.open runs on its own thread,
 * because it shows an error dialog that the test must find and hide from the event thread. The
 * second open, with NEW_MODEL false, runs on the event thread and must succeed.
 */
package merlin.actions.importgeom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * File > Import of a CSV file of occupant positions, in the running program (its licence check left in force, refusing).
 */
public class ImportCSVAppTest
{
	@Test
	public void occupantsImportedIntoTheirRoomsAsOneUndoStep() throws Exception
	{
		MerlinApp[] app = new MerlinApp[1];
		SwingUtilities.invokeAndWait(() -> app[0] = new MerlinApp(new String[0]));
		MerlinData md = app[0].getData();
		Model m = new Model();
		// A square face from 0 to 5 in x and y at z 0, with its normal pointing up.
		m.addPolygonFace(0, new Plane3d(new Vector3d(0, 0, 1), new Point3d()), new Point3d(0, 0, 0), new Point3d(5, 0, 0), new Point3d(5, 5, 0), new Point3d(0, 5, 0));
		EgressRoom room = new EgressRoom("R", m);
		md.floors.getActive().add(room);

		// a header, two occupants (one named), one outside every room
		File file = Files.createTempFile("occs", ".csv").toFile();
		// (1,1,0) and (2.5,3,0) lie inside the room, while (9,9,0) lies outside. Only two
		// occupants and one warning are expected.
		Files.writeString(file.toPath(), "x,y,z,name\n1,1,0\n2.5,3,0,Boss\n9,9,0\n");
		ImportOptions opts = new ImportOptions(md);
		opts.reset(file);
		WarningReport warnings = new WarningReport(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
		opts.set(CadImportUI.WARNINGS, warnings);

		// into a new model: refused with a message (the occupants need this model's rooms), the model kept
		opts.set(ImportOptions.NEW_MODEL, true);
		Thread t = new Thread(() -> Import.open(app[0], md, file.getPath(), new ImportCSV(), opts));
		t.start();
		Object[] msg = new Object[1];
		// Checks for the dialog up to 200 times at 50 ms (10 s), each time on the event thread.
		for (int i = 0; i < 200 && msg[0] == null; i++)
		{
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> List.of(Window.getWindows()).stream().filter(w -> w.isShowing() && w instanceof JDialog && "Import Error".equals(((JDialog) w).getTitle()))
					.findFirst().ifPresent(w -> {
						msg[0] = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
						w.setVisible(false);
					}));
		}
		// The join is bounded at 10 s, so a stuck import thread cannot hang the test.
		t.join(10000);
		assertTrue(String.valueOf(msg[0]).contains("current model"));
		// The refused import must keep the room and add no occupants.
		assertTrue(md.floors.flatten(EgressRoom.class).contains(room) && md.agents.getMembers().isEmpty());
		opts.set(ImportOptions.NEW_MODEL, false);
		SwingUtilities.invokeAndWait(() -> assertTrue(Import.open(app[0], md, file.getPath(), new ImportCSV(), opts)));

		List<EgressAgent> agents = new ArrayList<>(md.agents.flatten(EgressAgent.class));
		assertEquals(2, agents.size());
		// The first occupant takes its row's position. The second takes the name Boss from the
		// optional fourth column.
		assertEquals(new Point3d(1, 1, 0), agents.get(0).getLocation());
		assertEquals("Boss", agents.get(1).getName());
		// The imported occupants become the selection, in the same order.
		assertEquals(agents, new ArrayList<>(md.selection.flatten(EgressAgent.class)));
		assertEquals(1, warnings.getWarnings().size());
		// A single undo removes both occupants, so the import is one undo step.
		Undo.undo(md);
		assertTrue(md.agents.flatten(EgressAgent.class).isEmpty());
	}
}
