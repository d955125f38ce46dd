// Replacement for the simulator's data model type Counter: written from its callers.
package inferno.data2;

import java.math.BigDecimal;

/**
 * A named counter behaviours change and wait on; value is its start value.
 */
public class Counter
{
	public BigDecimal value;

	public Counter(BigDecimal value)
	{
		this.value = value;
	}
}
