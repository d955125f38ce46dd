// Replacement for the maker's utility library type IEventObserver: written from its callers.
package thunderheadeng.util;

/**
 * Receives the events of an EventChannel.
 */
public interface IEventObserver
{
	void update(Events events);
}
