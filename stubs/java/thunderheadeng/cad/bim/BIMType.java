// Replacement for the maker's CAD/BIM library type BIMType: written from its callers. The types
// are a few of the open building-model schema's element types, in its hierarchy.
package thunderheadeng.cad.bim;

/**
 * Building element types, each a descendant of its parent.
 */
public enum BIMType
{
	Element(null),
	BuildingElementProxy(Element),
	Slab(Element),
	Stair(Element),
	StairFlight(Element),
	Ramp(Element),
	RampFlight(Element),
	Wall(Element),
	Door(Element),
	Covering(Element),
	TransportElement(Element),
	FeatureElementSubtraction(Element);

	private final BIMType d_parent;

	BIMType(BIMType parent)
	{
		d_parent = parent;
	}

	/** True when this type is t or below it. */
	public boolean isDescendentOf(BIMType t)
	{
		for (BIMType b = this; b != null; b = b.d_parent)
			if (b == t)
				return true;
		return false;
	}
}
