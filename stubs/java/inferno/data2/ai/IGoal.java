// Replacement for the simulator's data model type IGoal: written from its callers.
package inferno.data2.ai;

/**
 * One step of a simulated occupant's behaviour.
 */
public interface IGoal
{
}
