// Replacement for the simulator's data model type WaitUntilGoal: written from its callers.
package inferno.data2.ai;

/**
 * Wait until a time given by the source.
 */
public class WaitUntilGoal implements IGoal
{
	public final IWaitUntilSrc waitSrc;

	public WaitUntilGoal(IWaitUntilSrc waitSrc)
	{
		this.waitSrc = waitSrc;
	}
}
