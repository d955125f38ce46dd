/*
 * Writes the results-viewer geometry file, holding the model's read lock while it reads. Imported
 * objects are turned into faces and then triangles to a 1e-3 tolerance. Rooms, doors, stairs and
 * ramps take their triangles from a mesh built by InfernoUtil. Each group of triangles goes
 * through write. PrintWriter never throws on a write, so the writer's error flag is checked
 * afterwards and turned into an IOException, which run reports in a dialog.
 */
package merlin.actions;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.sim.Param;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;
import merlin.gui.guiUtil;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.io.IOUtil;

/**
 * File &gt; Write Vis: writes the geometry file for the results viewer: for each visible imported object
 * and each room, door, stair and ramp a header line (quoted name, then colour as r g b a from 0 to 1)
 * followed by its triangles, one per line as nine coordinates (m), and a blank line.
 */
public class WriteVis extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new WriteVis(), Intl.intl("Write Vi&s...,-,Write the geometry file for the results viewer"));

	private static final double TOL = 1e-3;

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		File f = guiUtil.getSaveFile(app, data, MerlinPrefs.OPEN_DIR_PREF, data.getNewFilename("_geom.txt"), "txt", Intl.intl("Geometry Files"));
		if (f == null)
			return;
		try
		{
			writeVis(data, f, false);
		}
		catch (IOException e)
		{
			guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), f.getAbsolutePath()), e);
		}
	}

	/** Writes the file; selectedOnly: only the selected objects. */
	public static void writeVis(MerlinData data, File file, boolean selectedOnly) throws IOException
	{
		try (PrintWriter out = IOUtil.newPrintWriterUTF8(file.getAbsolutePath()))
		{
			// The lock is taken only after the file has opened; the finally releases it even when
			// building the mesh throws.
			data.beginRead();
			try
			{
				for (ImportedGeom g : data.sceneGeom.flatten(ImportedGeom.class))
					if (g.isVisible() && (!selectedOnly || data.selection.isSelected(g)))
					{
						List<Point3d[]> tris = new ArrayList<>();
						for (IFace f : GeomUtil.explode(g.getGeom().flatten().getLocalGeom(), IFace.class))
							for (Triangle t : GeomUtil.convertToTriangles(TOL, f))
								tris.add(new Point3d[] {t.p1, t.p2, t.p3});
						write(out, g.getName(), Color.LIGHT_GRAY, tris);
					}
				InfernoUtil.KBInfo kb = InfernoUtil.mkInfernoKB(data, new Param(), false, new ArrayList<>());
				// The whole mesh is scanned once per component, keeping the triangles whose node
				// is the one mapped to that component.
				for (var e : kb.nodeMap.entrySet())
				{
					IEgressComp c = e.getKey();
					if (selectedOnly && !data.selection.isSelected(c))
						continue;
					ANode n = e.getValue();
					List<Point3d[]> tris = new ArrayList<>();
					for (Tri t : kb.kb.getMesh().getTris())
						if (t.node == n)
							tris.add(new Point3d[] {t.v[0].p, t.v[1].p, t.v[2].p});
					Color col = c.getColor();
					// Opacity scales to an integer alpha and is truncated: 0.5 gives 127, which is
					// written as about 0.498.
					write(out, c.getName(), new Color(col.getRed(), col.getGreen(), col.getBlue(), (int) (255 * c.getOpacity())), tris);
				}
			}
			finally
			{
				data.endRead();
			}
			if (out.checkError())
				throw new IOException("Could not write " + file);
		}
	}

	private static void write(PrintWriter out, String name, Color c, List<Point3d[]> tris)
	{
		// A null argument makes a new array of four floats from 0 to 1, ordered red, green, blue,
		// alpha.
		float[] rgba = c.getRGBComponents(null);
		// Backslashes are escaped before quotes, so the backslashes added before quotes are not
		// doubled: a"b is written as "a\"b".
		out.printf("\"%s\" %s %s %s %s%n", name.replace("\\", "\\\\").replace("\"", "\\\""), rgba[0], rgba[1], rgba[2], rgba[3]);
		for (Point3d[] t : tris)
		{
			StringBuilder sb = new StringBuilder();
			for (Point3d p : t)
				sb.append(p.x).append(' ').append(p.y).append(' ').append(p.z).append(' ');
			// The trim drops the space left after the ninth coordinate.
			out.println(sb.toString().trim());
		}
		out.println();
	}
}
