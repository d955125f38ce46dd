// Replacement for the simulator's data model type WaitForCounterGoal: written from its callers.
package inferno.data2.ai;

import java.math.BigDecimal;

import inferno.data2.Counter;
import inferno.util.ComparePredicate;

/**
 * Wait until a counter meets a condition.
 */
public class WaitForCounterGoal implements IGoal
{
	public final Counter counter;
	public final Object condition;

	public WaitForCounterGoal(Counter counter, ComparePredicate<BigDecimal> condition)
	{
		this.counter = counter;
		this.condition = condition;
	}
}
