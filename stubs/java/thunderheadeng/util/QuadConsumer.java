// Replacement for the maker's utility library type QuadConsumer: written from its callers.
package thunderheadeng.util;

@FunctionalInterface
public interface QuadConsumer<A, B, C, D>
{
	void accept(A a, B b, C c, D d);
}
