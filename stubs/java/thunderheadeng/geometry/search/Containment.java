// Replacement for the maker's geometry library type Containment: written from its callers.
package thunderheadeng.geometry.search;

/** Where a searched bounds lies relative to a search test. */
public enum Containment
{
	OUTSIDE, INTERSECTS, INSIDE
}
