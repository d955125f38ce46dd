// Replacement for the maker's utility library type TriConsumer: written from its callers.
package thunderheadeng.util;

@FunctionalInterface
public interface TriConsumer<A, B, C>
{
	void accept(A a, B b, C c);
}
