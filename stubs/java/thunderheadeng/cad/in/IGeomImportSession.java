// Replacement for the maker's CAD/BIM library type IGeomImportSession: written from its callers.
package thunderheadeng.cad.in;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.util.IPropertySet.Prop;

/**
 * The result of reading a CAD file: a tree of nodes.
 */
public interface IGeomImportSession
{
	/** The length unit the imported geometry is given in. */
	Prop<Unit<?>> DST_LENGTH_UNIT = new Prop<>("cad.dstLengthUnit", SI.METER);

	/** A node of the imported tree: geometry placed by transform relative to its parent. */
	class Node
	{
		public long id;
		public String name = "";
		public TransformInfo transform = TransformUtil.IDENTITY_INFO;
		public DisplayGeom dg = DisplayGeom.EMPTY;
		public final NodeProps props = new NodeProps();
		public final List<Node> children = new ArrayList<>();
	}

	/** The building data of a node. Door width and height are NaN when unknown; doorOpening is the id of the door's opening node, or -1. */
	class NodeProps
	{
		public String nodeType = "";
		public double doorWidth = Double.NaN;
		public double doorHeight = Double.NaN;
		public long doorOpening = -1L;
		BIMType bimType = BIMType.BuildingElementProxy;
		final Vector3d doorDir = new Vector3d();
		String coveringType = "NOTDEFINED";
		String transportType = "NOTDEFINED";

		public BIMType getBIMType()
		{
			return bimType;
		}

		/** The door's opening direction (not normalized; zero when unknown). */
		public Tuple3d getDoorDir()
		{
			return doorDir;
		}

		/** The covering's predefined type, e.g. FLOORING. */
		public String getBIMCoveringType()
		{
			return coveringType;
		}

		/** The transport element's predefined type, e.g. ESCALATOR. */
		public String getBIMTransportType()
		{
			return transportType;
		}
	}
}
