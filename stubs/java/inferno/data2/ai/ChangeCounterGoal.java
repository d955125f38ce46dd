// Replacement for the simulator's data model type ChangeCounterGoal: written from its callers.
package inferno.data2.ai;

import inferno.data2.Counter;
import inferno.util.BigDecimalOp;

/**
 * Change a counter by an operation.
 */
public class ChangeCounterGoal implements IGoal
{
	public final Counter counter;
	public final Object operator;

	public ChangeCounterGoal(Counter counter, BigDecimalOp operator)
	{
		this.counter = counter;
		this.operator = operator;
	}
}
