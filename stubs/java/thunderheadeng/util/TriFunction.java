// Replacement for the maker's utility library type TriFunction: written from its callers.
package thunderheadeng.util;

@FunctionalInterface
public interface TriFunction<A, B, C, R>
{
	R apply(A a, B b, C c);
}
