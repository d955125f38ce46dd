// Replacement for the simulator's data model type DetachGoal: written from its callers.
package inferno.data2.ai;

/**
 * Let the assistants go.
 */
public class DetachGoal implements IGoal
{
}
