/*
 * Writes the model's geometry to a Wavefront OBJ file. run asks for a file name, then export takes
 * the model's read lock and passes each imported object, room, door with a cap and corridor with a
 * boundary to write. write triangulates each face and prints its vertices and then its triangles.
 * A vertex counter in a one-element array is shared by every write call, so the triangle indices
 * stay correct across the whole file.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.guiUtil;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Polygon;
import thunderheadeng.io.IOUtil;

/**
 * File &gt; Export OBJ (development builds): writes the model geometry as a Wavefront OBJ file: one
 * object ("o name") for each imported object, room, door, stair and ramp, with its triangles (m).
 */
public class ExportObj extends AMerlinOp
{
	/**
	 * The menu entry; its text holds the label, a "-" where a shortcut would go, and the tooltip.
	 */
	public static final UIHook UI_HOOK = new UIHook(new ExportObj(), Intl.intl("Export O&BJ...,-,Write the model geometry as a Wavefront OBJ file"));

	/**
	 * Tolerance passed to every face triangulation.
	 */
	private static final double TOL = 1e-3;

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		// Null means the user cancelled the dialog, so nothing is written.
		File f = guiUtil.getSaveFile(app, data, MerlinPrefs.OPEN_DIR_PREF, data.getNewFilename(".obj"), "obj", Intl.intl("Wavefront OBJ Files"));
		if (f == null)
			return;
		try
		{
			export(data, f);
		}
		catch (IOException e)
		{
			// Write failures are shown to the user with the absolute path, not passed on.
			guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), f.getAbsolutePath()), e);
		}
	}

	public static void export(MerlinData data, File file) throws IOException
	{
		// The writer is closed by try-with-resources on both the normal and the failing path.
		try (PrintWriter out = IOUtil.newPrintWriterUTF8(file.getAbsolutePath()))
		{
			// A one-element array so that write can advance the count for the next object.
			// Example: if the first object writes 4 vertices, the next object's first vertex is
			// number 5.
			int[] nVerts = { 0 };
			// The read lock covers the whole walk and is released in the finally block. The error
			// check below runs after the lock is released.
			data.beginRead();
			try
			{
				// Each imported object is flattened to local geometry and split into its faces, so
				// write gets a list of IFace.
				for (ImportedGeom g : data.sceneGeom.flatten(ImportedGeom.class))
					write(out, nVerts, g.getName(), GeomUtil.explode(g.getGeom().flatten().getLocalGeom(), IFace.class));
				for (EgressRoom r : data.floors.flatten(EgressRoom.class))
				{
					List<IFace> faces = new ArrayList<>();
					// A room's faces are rebuilt as Polygons from their edge loops, kept in order,
					// using each loop vertex's location.
					for (Face f : r.getModel().getFaces())
					{
						Point3d[][] loops = new Point3d[f.edgeLoops.size()][];
						for (int i = 0; i < loops.length; i++)
						{
							FaceLoop l = f.edgeLoops.get(i);
							loops[i] = l.getVerts().stream().map(v -> v.loc).toArray(Point3d[]::new);
						}
						faces.add(new Polygon(loops));
					}
					write(out, nVerts, r.getName(), faces);
				}
				// The filters skip doors without a cap and corridors without a boundary, because
				// those have no polygon to build. Stairs are included, since they are corridors.
				for (EgressDoor d : data.floors.flatten(EgressDoor.class, d -> d.getCap() != null))
					write(out, nVerts, d.getName(), List.of(new Polygon(new Point3d[][] { d.getCap() })));
				for (EgressCorridor c : data.floors.flatten(EgressCorridor.class, c -> c.getBoundary() != null))
					write(out, nVerts, c.getName(), List.of(new Polygon(new Point3d[][] { c.getBoundary() })));
			}
			finally
			{
				data.endRead();
			}
			// PrintWriter does not throw on write failures, so checkError is used to detect them
			// and turn them into an IOException for run to report.
			if (out.checkError())
				throw new IOException("Could not write " + file);
		}
	}

	/** One object: its vertices, then its faces (OBJ vertex numbers count from 1 over the whole file). */
	private static void write(PrintWriter out, int[] nVerts, String name, List<? extends IFace> faces)
	{
		// Whitespace in the name becomes underscores, so the name stays one token. Example: "Room
		// 1" is written as "o Room_1".
		out.println("o " + name.replaceAll("\\s", "_"));
		for (IFace face : faces)
		{
			// Each face is triangulated on its own, and its vertices are printed without merging
			// them with other faces'.
			Mesh m = face.triangulate(TOL);
			for (Point3d p : m.vertices)
				out.println("v " + p.x + " " + p.y + " " + p.z);
			// Steps through whole triples only; any leftover indices past the last full triple are
			// ignored.
			for (int i = 0; i + 2 < m.indices.length; i += 3)
				out.println("f " + (nVerts[0] + m.indices[i] + 1) + " " + (nVerts[0] + m.indices[i + 1] + 1) + " " + (nVerts[0] + m.indices[i + 2] + 1));
			// Mesh indices count from 0 within each mesh. Adding the running count and 1 makes
			// them file-wide and 1-based. Example: with 8 vertices already written, local index 2
			// is written as 11.
			nVerts[0] += m.vertices.length;
		}
	}
}
