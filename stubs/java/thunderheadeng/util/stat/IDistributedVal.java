// Replacement for the maker's utility library type IDistributedVal: written from its callers.
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Random;

/**
 * A value that may be a probability distribution: getValue draws one value. Implementations are
 * equal by content.
 */
public interface IDistributedVal<T> extends Serializable
{
	T getValue(Random r);
}
