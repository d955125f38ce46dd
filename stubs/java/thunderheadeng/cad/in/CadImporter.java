// Replacement for the maker's CAD/BIM import library type CadImporter: written from its callers.
// This replacement reads Wavefront OBJ files only.
package thunderheadeng.cad.in;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import javax.vecmath.Point3d;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;

/**
 * Reads CAD files into node trees.
 */
public final class CadImporter
{
	private static final Color DEFAULT_COLOR = Color.LIGHT_GRAY;

	private CadImporter()
	{
	}

	/** Pairs of file extension and description. */
	public static String[] getSupportedFileFormats()
	{
		return new String[] {"obj", "Wavefront OBJ"};
	}

	/** One OBJ group: its faces (vertex indices) and the props of each face. */
	private static class Group
	{
		final List<int[]> faces = new ArrayList<>();
		final List<IPrimProps.Face> props = new ArrayList<>();
	}

	/**
	 * Reads an OBJ file into one root node, named after the file, like a building. Each group ("g"
	 * or "o") with faces becomes a child node with one polygon per face. A group whose name starts with a BIM type's name (e.g. "Door 3", "IfcSlab",
	 * "Covering FLOORING") has that type, and the next word gives a covering's or transport
	 * element's predefined type; other groups are building element proxies. A door's width,
	 * height and direction come from its bounds: the width is the larger horizontal extent, the
	 * direction is along the smaller one, and its opening is the first opening (subtraction)
	 * group whose bounds hold the door's centre. Coordinates are multiplied by scale and zOffset
	 * is added to z. Materials ("usemtl", colours from "Kd" of the "mtllib" files) are made once
	 * each through matFactory and kept on the faces' props.
	 */
	static List<IGeomImportSession.Node> readObj(File file, double scale, double zOffset, BiFunction<String, Color, ?> matFactory)
			throws IOException
	{
		List<Point3d> verts = new ArrayList<>();
		Map<String, Group> groups = new LinkedHashMap<>();
		Map<String, Color> mtlColors = new HashMap<>();
		Map<String, IPrimProps.Face> mats = new HashMap<>();
		Group group = null;
		IPrimProps.Face face = new IPrimProps.Face(DEFAULT_COLOR, null, 0);
		int lineNo = 0;
		try (BufferedReader in = Files.newBufferedReader(file.toPath()))
		{
			for (String line; (line = in.readLine()) != null; )
			{
				lineNo++;
				String[] t = line.trim().split("\\s+");
				String rest = line.trim().substring(t[0].length()).trim();
				switch (t[0])
				{
					case "v":
						verts.add(new Point3d(scale * Double.parseDouble(t[1]), scale * Double.parseDouble(t[2]),
								scale * Double.parseDouble(t[3]) + zOffset));
						break;
					case "g":
					case "o":
						group = groups.computeIfAbsent(rest.isEmpty() ? "default" : rest, k -> new Group());
						break;
					case "mtllib":
						for (int i = 1; i < t.length; i++)
							readMtl(new File(file.getParentFile(), t[i]), mtlColors);
						break;
					case "usemtl":
						face = mats.computeIfAbsent(rest, name -> {
							Color c = mtlColors.getOrDefault(name, DEFAULT_COLOR);
							return new IPrimProps.Face(c, matFactory == null ? null : matFactory.apply(name, c), 0);
						});
						break;
					case "f":
						int[] f = new int[t.length - 1];
						for (int i = 1; i < t.length; i++)
						{
							int v = Integer.parseInt(t[i].split("/")[0]);
							f[i - 1] = v < 0 ? verts.size() + v : v - 1;
							if (f[i - 1] < 0 || f[i - 1] >= verts.size())
								throw new IOException("No vertex " + v);
						}
						if (f.length < 3)
							break;
						if (group == null)
							group = groups.computeIfAbsent("default", k -> new Group());
						group.faces.add(f);
						group.props.add(face);
						break;
					default:
						break;
				}
			}
		}
		catch (RuntimeException e)
		{
			throw new IOException(file.getName() + " line " + lineNo + ": " + e, e);
		}
		IGeomImportSession.Node root = new IGeomImportSession.Node();
		root.name = file.getName().replaceFirst("\\.[^.]*$", "");
		root.props.bimType = BIMType.Element;
		root.props.nodeType = root.props.bimType.name();
		root.children.addAll(toNodes(groups, verts));
		return List.of(root);
	}

	private static List<IGeomImportSession.Node> toNodes(Map<String, Group> groups, List<Point3d> verts)
	{
		List<IGeomImportSession.Node> nodes = new ArrayList<>();
		Map<IGeomImportSession.Node, AABox> bounds = new HashMap<>();
		for (Map.Entry<String, Group> e : groups.entrySet())
		{
			Group g = e.getValue();
			if (g.faces.isEmpty())
				continue;
			IGeomImportSession.Node n = new IGeomImportSession.Node();
			n.id = nodes.size() + 1;
			n.name = e.getKey();
			String[] words = n.name.split("[^A-Za-z0-9]+");
			String first = words.length > 0 ? words[0].toLowerCase(Locale.ROOT) : "";
			for (BIMType b : BIMType.values())
				if (first.equals(b.name().toLowerCase(Locale.ROOT)) || first.equals("ifc" + b.name().toLowerCase(Locale.ROOT)))
					n.props.bimType = b;
			n.props.nodeType = n.props.bimType.name();
			if (words.length > 1)
			{
				n.props.coveringType = n.props.bimType == BIMType.Covering ? words[1].toUpperCase(Locale.ROOT) : n.props.coveringType;
				n.props.transportType = n.props.bimType == BIMType.TransportElement ? words[1].toUpperCase(Locale.ROOT) : n.props.transportType;
			}

			List<IGeom> polys = new ArrayList<>();
			PropsBuilder pb = new PropsBuilder();
			AABox box = new AABox();
			for (int i = 0, runStart = 0; i < g.faces.size(); i++)
			{
				Point3d[] pts = new Point3d[g.faces.get(i).length];
				for (int j = 0; j < pts.length; j++)
					box.add(pts[j] = verts.get(g.faces.get(i)[j]));
				polys.add(PolyUtil.newPoly(pts));
				if (i + 1 == g.faces.size() || g.props.get(i + 1) != g.props.get(i))
				{
					pb.add(new UniformProps(g.props.get(i)), i + 1 - runStart);
					runStart = i + 1;
				}
			}
			IElemSource ccw = (IElemSource & Serializable) i -> Elements.Orient.CCW;
			n.dg = new DisplayGeom(GeomNodeUtil.newNode(GeomUtil.group(polys), new Elements().put(Elements.ORIENT, ccw)), pb.finalizeProps());
			if (n.props.bimType == BIMType.Door)
			{
				n.props.doorWidth = Math.max(box.getWidth(), box.getDepth());
				n.props.doorHeight = box.getHeight();
				n.props.doorDir.set(box.getWidth() < box.getDepth() ? 1 : 0, box.getWidth() < box.getDepth() ? 0 : 1, 0);
			}
			bounds.put(n, box);
			nodes.add(n);
		}
		for (IGeomImportSession.Node door : nodes)
		{
			if (door.props.bimType != BIMType.Door)
				continue;
			for (IGeomImportSession.Node o : nodes)
			{
				if (o.props.bimType.isDescendentOf(BIMType.FeatureElementSubtraction) && bounds.get(o).contains(bounds.get(door).getCenter(), 1e-6))
				{
					door.props.doorOpening = o.id;
					break;
				}
			}
		}
		return nodes;
	}

	/** Reads the diffuse colours ("Kd r g b") of the materials in an MTL file; a missing file gives none. */
	private static void readMtl(File file, Map<String, Color> colors) throws IOException
	{
		if (!file.isFile())
			return;
		String name = null;
		for (String line : Files.readAllLines(file.toPath()))
		{
			String[] t = line.trim().split("\\s+");
			if (t[0].equals("newmtl") && t.length > 1)
				name = line.trim().substring(6).trim();
			else if (t[0].equals("Kd") && t.length > 3 && name != null)
				colors.put(name, new Color(Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3])));
		}
	}
}
