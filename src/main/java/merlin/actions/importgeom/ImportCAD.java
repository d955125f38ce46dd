/*
 * Imports a CAD file as a tree of ImportedGeom and GeomComposite objects, wrapped in one composite
 * named after the file. getCard seeds the shared property set with the length units, a material
 * factory, the active floor's working Z and the file, then hands control to the CAD import wizard.
 * cleanup removes those keys afterwards. read takes the wizard's finished node tree with
 * subtraction elements included and collects their world-space hole geometry by node id. It then
 * drops those elements and converts the rest recursively, linking each door to its opening by id,
 * and can prepend a background quad sized from all converted geometry.
 */
package merlin.actions.importgeom;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CancelledException;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.geom.Geometry;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.cad.in.CadImporter;
import thunderheadeng.cad.in.IGeomImportSession;
import thunderheadeng.cad.in.IGeomImportSession.Node;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.theUtil;

public class ImportCAD implements IImporter
{
	@Override
	public String[] getFileFilters()
	{
		return CadImporter.getSupportedFileFormats();
	}

	@Override
	public void initDefaultOptions(MerlinData md, String filename, IPropertySet props)
	{
		// do nothing
	}

	@Override
	public AWizardCard<IPropertySet> getCard(IPropertySet props)
	{
		MerlinData md = props.get(ImportOptions.MD);

		props.setIfNotDefault(IGeomImportSession.DST_LENGTH_UNIT, Geometry.LENGTH_UNIT);
		props.setIfNotDefault(CadImportUI.LENGTH_UNIT_SRC, UnitSystem.getType(0, false));
		// Each CAD material is wrapped in a Material and passed through the shared MAT_CACHE, and
		// the factory returns whatever the cache's add gives back, so the import uses the cache's
		// result rather than the new object directly.
		props.setIfNotDefault(CadImportUI.MAT_FACTORY, (name,attrs) ->
		{
			Material mat = new Material(name, attrs);

			return props.get(ImportOptions.MAT_CACHE).get().add(mat);
		});

		// compute default Z location
		md.beginRead();
		// The read lock covers only this query of the active floor, whose working Z becomes the
		// wizard's default Z location.
		props.set(CadImportUI.DEF_Z_LOC, md.floors.getActive().getWorkingZ());
		md.endRead();

		// copy the current file to the CAD import property
		props.set(CadImportUI.FILE, props.get(ImportOptions.FILE));

		// return the first card
		return CadImportUI.getFirstWizardCard(props);
	}

	@Override
	public void cleanup(IPropertySet props)
	{
		// These are the keys getCard put into the property set, plus the wizard's warnings,
		// removed before the wizard's own cleanup runs.
		props.remove(IGeomImportSession.DST_LENGTH_UNIT);
		props.remove(CadImportUI.FILE);
		props.remove(CadImportUI.LENGTH_UNIT_SRC);
		props.remove(CadImportUI.DEF_Z_LOC);
		props.remove(CadImportUI.MAT_FACTORY);
		props.remove(CadImportUI.WARNINGS);
		CadImportUI.cleanup(props);
	}

	/**
	 * Converts one node and its subtree. ltw is the accumulated transform of all ancestors. A node
	 * with geometry and no children becomes a bare ImportedGeom. A node with geometry and children
	 * becomes a composite whose first member is its own geometry, followed by its converted
	 * children. A node without geometry becomes a composite of its children only.
	 */
	private static IMerlinObj convert(IPropertySet props, Map<Long,IGeomNode> dg_hole_map, TransformInfo ltw, Node n)
	{
		// check if node has geometry
		List<IMerlinObj> objs = new ArrayList<>();
		// The parent's transform is concatenated with this node's own, and the result is both
		// applied to this node's geometry and handed down to its children.
		TransformInfo ltw2 = ltw.concatenate(n.transform);
		// EMPTY is compared by identity as the marker for a node that carries no display geometry.
		if (n.dg != DisplayGeom.EMPTY)
		{
			ImportedGeom ig = new ImportedGeom(n.name, n.dg.transform(ltw2));
			ig.set(ImportedGeom.PROP_OBJECT_TYPE, n.props.nodeType);
			ig.setBIMType(n.props.getBIMType());

			// copy door properties
			if (n.props.getBIMType().isDescendentOf(BIMType.Door))
			{
				// NaN marks a size the CAD data did not supply. Sizes are tagged with
				// Geometry.LENGTH_UNIT, the same unit set as the session's destination unit in
				// getCard.
				if (!Double.isNaN(n.props.doorWidth))
					ig.set(ImportedGeom.PROP_DOOR_WIDTH, new UnitDouble(n.props.doorWidth, Geometry.LENGTH_UNIT));
				if (!Double.isNaN(n.props.doorHeight))
					ig.set(ImportedGeom.PROP_DOOR_HEIGHT, new UnitDouble(n.props.doorHeight, Geometry.LENGTH_UNIT));
				// -1 means the door names no opening. An id with no collected hole geometry is
				// skipped and leaves PROP_DOOR_VOID unset.
				if (n.props.doorOpening != -1L)
				{
					IGeomNode hole = dg_hole_map.get(n.props.doorOpening);
					if (hole != null)
						ig.set(ImportedGeom.PROP_DOOR_VOID, hole);
				}
				Vector3d doorDir = new Vector3d(n.props.getDoorDir());
				// The direction is stored only when safeNormalize reports a nonzero result, so a
				// zero vector leaves PROP_DOOR_DIR unset.
				if (Util3D.safeNormalize(doorDir, 0) != 0)
					ig.set(ImportedGeom.PROP_DOOR_DIR, doorDir);
			}

			// copy covering properties
			if (n.props.getBIMType().isDescendentOf(BIMType.Covering))
				ig.set(ImportedGeom.PROP_COVERING_TYPE, n.props.getBIMCoveringType());

			// copy transport properties
			if (n.props.getBIMType().isDescendentOf(BIMType.TransportElement))
				ig.set(ImportedGeom.PROP_TRANSPORT_TYPE, n.props.getBIMTransportType());

			// check if element should always be ignored
			if (!testFloorExtract(n))
				ig.setImportedType(ImportType.IGNORED);

			// otherwise get the type from the BIM type
			else
				ig.setImportedType(ig.getImportedTypeFromBIMType());

			objs.add(ig);
			if (n.children.isEmpty())
				return objs.get(0);
		}

		// compute children from this node
		for (Node child : n.children)
		{
			objs.add(convert(props, dg_hole_map, ltw2, child));
		}

		// convert them to geometry composite
		GeomComposite node = new GeomComposite(n.name);
		node.addAll(objs);
		return node;
	}

	/**
	 * Returns false only for BuildingElementProxy elements whose name contains one of three marker
	 * substrings; convert marks those IGNORED. For example, a proxy named "RPC Female 2" gives
	 * false, while a wall named "Path of Travel" gives true because it is not a proxy.
	 */
	private static boolean testFloorExtract(Node n)
	{
		if (!n.props.getBIMType().isDescendentOf(BIMType.BuildingElementProxy))
			return true;

		String name = n.name;
		if (name.isEmpty())
			return true;

		if (name.contains("Path of Travel") || name.contains("RPC Male") || name.contains("RPC Female"))
			return false;

		return true;
	}

	/**
	 * Walks the whole tree, including children of subtraction nodes, with the same transform
	 * concatenation as convert. Each subtraction node with geometry adds its world-space node
	 * under its id, and several nodes sharing an id all accumulate in one list.
	 */
	private void getHoleGeom(TransformInfo ltw, Collection<Node> nodes, Map<Long,ArrayList<IGeomNode>> holes)
	{
		for (Node n : nodes)
		{
			TransformInfo ltw2 = ltw.concatenate(n.transform);
			if (n.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction)
				&& n.dg.node != DisplayGeom.EMPTY.node)
			{
				holes.computeIfAbsent(n.id, k -> new ArrayList<>()).add(n.dg.node.transform(ltw2));
			}
			getHoleGeom(ltw2, n.children, holes);
		}
	}

	/**
	 * Reduces each id's list to a single node. One geometry is used as is. Two or more, for
	 * example three pieces under one id, are trimmed and merged into one node by
	 * GeomNodeUtil.newNode.
	 */
	private Map<Long,IGeomNode> getHoleGeom(Collection<Node> nodes)
	{
		Map<Long,ArrayList<IGeomNode>> dg_lst_map = new HashMap<>();
		getHoleGeom(TransformUtil.IDENTITY_INFO, nodes, dg_lst_map);
		Map<Long, IGeomNode> result = new HashMap<>();
		for (Map.Entry<Long,ArrayList<IGeomNode>> items : dg_lst_map.entrySet())
		{
			if (items.getValue().size() == 1)
				result.put(items.getKey(), items.getValue().get(0));
			else
			{
				items.getValue().trimToSize();
				result.put(items.getKey(), GeomNodeUtil.newNode(items.getValue()));
			}
		}
		return result;
	}

	@Override
	public Result read(MerlinApp app, String fname, IPropertySet props) throws IOException, CancelledException
	{
		System.out.println("Converting CAD file: " + fname);
		List<IMerlinObj> objs = new ArrayList<>();

		// include element subtractions so that hole geometry can be collected
		props.set(CadImportUI.INCLUDE_ELEMENT_SUBTRACTIONS, true);
		// The flag set just above makes this result include subtraction elements, which the hole
		// map needs before they are filtered out below.
		Collection<Node> colls = CadImportUI.finalizeResult(props);

		// get hole geometry
		Map<Long,IGeomNode> dg_hole_map = getHoleGeom(colls);

		// filter out hole geometry
		colls = CadImportUI.filter(colls, n -> !n.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction));

		// convert original nodes
		for (Node n : colls)
		{
			// Each top-level node starts from the identity transform.
			objs.add(convert(props, dg_hole_map, TransformUtil.IDENTITY_INFO, n));
		}

		// check if we need to create a background quad
		DisplayGeom dg = CadImportUI.createBackgroundQuad(props, () ->
		{
			// Top-level ImportedGeom objects and those found inside composites are counted.
			AABox bounds = new AABox();
			for (ImportedGeom toAdd : theUtil.filter(objs, ImportedGeom.class))
				toAdd.getGeom().getBoundingBox(bounds);
			for (GeomComposite gc : theUtil.filter(objs, GeomComposite.class))
			{
				Collection<ImportedGeom> listToCompute = gc.getDeepMembers(ImportedGeom.class);
				for (ImportedGeom toAdd : listToCompute)
					toAdd.getGeom().getBoundingBox(bounds);
			}
			return bounds;
		});
		if (dg != null)
		{
			ImportedGeom quad = createBackgroundQuad(dg);
			// A quad whose bounds are infinite is dropped. Otherwise it is inserted at index 0, so
			// it comes first in the composite.
			if (!quad.getBounds().isInfinite())
				objs.add(0, quad);
		}

		// put objs into composite
		File fp = new File(fname);
		// Only the last path component names the top-level composite, so "/cad/site.dwg" yields
		// "site.dwg".
		String name = fp.getName();
		GeomComposite composite = new GeomComposite(name);
		composite.addAll(objs);
		return new Result(composite);
	}

	/**
	 * Builds the quad from explicit bounds, Z offset and color, then wraps it the same way as the
	 * import does.
	 */
	public static ImportedGeom createBackgroundQuad(AABox bounds, double zOffset, Color color)
	{
		return createBackgroundQuad(CadImportUI.createBackgroundQuad(bounds, zOffset, color));
	}

	public static ImportedGeom createBackgroundQuad(DisplayGeom dg)
	{
		ImportedGeom ig = new ImportedGeom(Intl.intl("background"), dg);
		// The background is kept as geometry but marked IGNORED, like the proxies rejected by
		// testFloorExtract.
		ig.setImportedType(ImportType.IGNORED);
		return ig;
	}
}
