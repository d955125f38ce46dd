// Replacement for the maker's geometry library type IDOF: written from its callers.
package thunderheadeng.geometry.objs;

/** The degrees of freedom a geometry allows when edited. */
public interface IDOF
{
	IDOF FREE = new IDOF()
	{
	};
}
