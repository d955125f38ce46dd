// Replacement for the maker's geometry library type ITest: written from its callers.
package thunderheadeng.geometry.search;

/** A search region: classifies the bounds of a candidate (usually an AABox) against itself. */
@FunctionalInterface
public interface ITest<T>
{
	Containment test(T bounds);
}
