// Replacement for the maker's geometry library type IResult: written from its callers.
package thunderheadeng.geometry.search;

/** Receives each object a search finds, with how its bounds lie against the test. */
@FunctionalInterface
public interface IResult<T>
{
	void mark(T obj, Containment c);
}
