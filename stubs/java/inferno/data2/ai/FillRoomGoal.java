// Replacement for the simulator's data model type FillRoomGoal: written from its callers.
package inferno.data2.ai;

/**
 * Fill the current room.
 */
public class FillRoomGoal implements IGoal
{
}
