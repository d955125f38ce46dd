/*
 * Holds one imported scene object: its world-space geometry node, per-primitive display props, BIM
 * type and a set of imported values, plus the import type that says how model generation treats
 * it. Edits through set, setGeom and setImportedType report changes with changedEvt.
 * getImportedTypeFromBIMType only suggests a type and never stores it. pickBox hands each hit face
 * to the collector with its display props. clone and restoreFrom give undo a copy and put it back
 * under one batch of events.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

/**
 * Imported scene geometry (world space) with its display properties, the BIM data it came with and how the
 * model generator treats it (its import type).
 */
public class ImportedGeom extends NamedMerlinObj implements IMerlinGeomSrc, ICompElement, IRestorable
{
	static final long serialVersionUID = 1L;

	public static final Object PROP_IMPORT_TYPE = "ImportedGeom.IMPORT_TYPE";
	/**
	 * Only name, visibility and import type go through the generic property calls; the Prop keys
	 * below live in d_props and are read and written with get and set.
	 */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, MerlinData.VISIBILITY, PROP_IMPORT_TYPE);

	// imported data
	public static final Prop<String> PROP_OBJECT_TYPE = new Prop<>("ImportedGeom.OBJECT_TYPE", null);
	public static final Prop<UnitDouble> PROP_DOOR_WIDTH = new Prop<>("ImportedGeom.DOOR_WIDTH", null);
	public static final Prop<UnitDouble> PROP_DOOR_HEIGHT = new Prop<>("ImportedGeom.DOOR_HEIGHT", null);
	/** the door's opening */
	public static final Prop<IGeomNode> PROP_DOOR_VOID = new Prop<>("ImportedGeom.DOOR_VOID", null);
	/** unit vector pointing indoors */
	public static final Prop<Vector3d> PROP_DOOR_DIR = new Prop<>("ImportedGeom.DOOR_DIR", null);
	public static final Prop<String> PROP_COVERING_TYPE = new Prop<>("ImportedGeom.COVERING_TYPE", null);
	public static final Prop<String> PROP_TRANSPORT_TYPE = new Prop<>("ImportedGeom.TRANSPORT_TYPE", null);

	private IGeomNode d_node;
	private IDisplayProps d_dprops;
	private PropertySet d_props = new PropertySet();
	private BIMType d_bimType;
	/**
	 * New objects start as obstructions, which is also the fallback of getImportedTypeFromBIMType.
	 */
	private ImportType d_type = ImportType.OBSTRUCTION;

	public ImportedGeom(String name, DisplayGeom dg)
	{
		this(name, dg.node, dg.props);
	}

	public ImportedGeom(String name, IGeomNode node, IDisplayProps props)
	{
		super(name);
		d_node = node;
		d_dprops = props;
	}

	/////////////
	// DATA
	/////////////
	public <T> T get(Prop<T> key)
	{
		return d_props.get(key);
	}

	public <T> void set(Prop<T> key, T val)
	{
		d_props.set(key, val);
		// The Prop key itself is the event ID, so listeners can tell which imported value changed.
		changedEvt(key);
	}

	public BIMType getBIMType()
	{
		return d_bimType;
	}

	public void setBIMType(BIMType t)
	{
		d_bimType = t;
	}

	public ImportType getImportedType()
	{
		return d_type;
	}

	public void setImportedType(ImportType t)
	{
		if (t == d_type)
			return;
		d_type = t;
		changedEvt(PROP_IMPORT_TYPE);
	}

	public boolean isA(ImportType t)
	{
		return d_type == t;
	}

	/** The import type the BIM type (and its covering or transport type) suggests; OBSTRUCTION for others. */
	public ImportType getImportedTypeFromBIMType()
	{
		BIMType t = d_bimType;
		if (t == null)
			return ImportType.OBSTRUCTION;
		// Checks run in order and the first match wins, so a type descending from Door is a DOOR
		// even if it also descends from a later kind.
		if (t.isDescendentOf(BIMType.Door))
			return ImportType.DOOR;
		if (t.isDescendentOf(BIMType.Stair) || t.isDescendentOf(BIMType.StairFlight))
			return ImportType.STAIR;
		if (t.isDescendentOf(BIMType.Ramp) || t.isDescendentOf(BIMType.RampFlight))
			return ImportType.RAMP;
		// && binds tighter than ||, so any Slab is a FLOOR, but a Covering only when its covering
		// type is "FLOORING"; a Covering of another kind falls through to the later checks.
		if (t.isDescendentOf(BIMType.Slab) || t.isDescendentOf(BIMType.Covering) && "FLOORING".equals(get(PROP_COVERING_TYPE)))
			return ImportType.FLOOR;
		if (t.isDescendentOf(BIMType.TransportElement))
		{
			// A transport element with any other transport type, or none, ends as OBSTRUCTION.
			if ("ESCALATOR".equals(get(PROP_TRANSPORT_TYPE)))
				return ImportType.ESCALATOR;
			if ("MOVINGWALKWAY".equals(get(PROP_TRANSPORT_TYPE)))
				return ImportType.MOVING_WALKWAY;
		}
		return ImportType.OBSTRUCTION;
	}

	/////////////
	// GEOMETRY
	/////////////
	/** The geometry, in world space. */
	@Override
	public IGeomNode getGeom()
	{
		return d_node;
	}

	@Override
	public void setGeom(IGeomNode node)
	{
		d_node = node;
		changedEvt();
	}

	public AABox getBounds()
	{
		return d_node.getBoundingBox(new AABox());
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// The props argument is ignored; a hidden object yields DisplayGeom.EMPTY, so nothing is
		// drawn.
		return isVisible() ? new DisplayGeom(d_node, d_dprops) : DisplayGeom.EMPTY;
	}

	/** Reports the primitives reaching into the hull: faces with their display props. A collector may throw to stop. */
	@Override
	public void pickBox(IBoxCollector results, IIsectFilter filter, ConvexHull box)
	{
		IGeom g = d_node.flatten().getLocalGeom();
		List<IPrimitive> prims = new ArrayList<>();
		// All primitives are listed in getAll order, so a hit face's position can be found below
		// and used as its index into the display props.
		g.getAll((p, c) -> prims.add(p));
		try
		{
			g.pickBox(this, filter, box, prim -> {
				if (!(prim instanceof IFace))
				{
					results.addNonFace(this);
					return;
				}
				// This is a linear search by identity, so each face hit costs a scan of the
				// primitive list.
				int ix = 0;
				while (ix < prims.size() && prims.get(ix) != prim)
					ix++;
				// The point-and-normal pair is passed as a supplier, so side only runs if the
				// collector asks for it.
				results.addFace(this, () -> side(prim), d_dprops == null ? null : d_dprops.get(ix));
			});
		}
		catch (CancelledException e)
		{
			// the collector stopped the pick
		}
	}

	/** A point on the face and its normal (null for faces other than polygons). */
	private static Pair<Point3d, Vector3d> side(IPrimitive face)
	{
		if (!(face instanceof IPolygon))
			return null;
		IPolygon p = (IPolygon) face;
		return new Pair<>(p.getPoint(0, 0), p.getNormal(true));
	}

	/////////////
	// IMERLINOBJ
	/////////////
	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object propID, T val)
	{
		if (propID == NAME)
			setName((String) val);
		else if (propID == MerlinData.VISIBILITY)
			setVisible((Boolean) val);
		else if (propID == PROP_IMPORT_TYPE)
			setImportedType((ImportType) val);
	}

	@Override
	public Object getProperty(Object propID)
	{
		if (propID == NAME)
			return getName();
		if (propID == MerlinData.VISIBILITY)
			return isVisible();
		return propID == PROP_IMPORT_TYPE ? d_type : NOT_SUPPORTED;
	}

	/////////////
	// IRESTORABLE
	/////////////
	@Override
	public Object clone()
	{
		ImportedGeom c = (ImportedGeom) super.clone();
		// The copy gets its own PropertySet from d_props.clone() instead of sharing the original's
		// field.
		c.d_props = d_props.clone();
		return c;
	}

	@Override
	public void restoreFrom(Object snapshot)
	{
		if (!(snapshot instanceof ImportedGeom))
			return;
		ImportedGeom s = (ImportedGeom) snapshot;
		// Pausing holds the events of setName, setVisible and setImportedType together with the
		// general change below; resumeUpdates sends them as one changedEvt.
		pauseUpdates();
		setName(s.getName());
		setVisible(s.isVisible());
		setImportedType(s.d_type);
		// These fields are assigned directly and fire nothing themselves; the general changedEvt
		// below covers them.
		d_node = s.d_node;
		d_dprops = s.d_dprops;
		// The set is cloned again, so this object does not hold the snapshot's own PropertySet.
		d_props = s.d_props.clone();
		d_bimType = s.d_bimType;
		changedEvt();
		resumeUpdates();
	}
}
