// Replacement for the maker's utility library type IResponder: written from its callers.
package thunderheadeng.util;

/**
 * Asks a question and returns the chosen option (or def when none is chosen).
 */
@FunctionalInterface
public interface IResponder<T>
{
	T getResponse(String title, String text, T def, T[] options);
}
