// Replacement for the simulator's data model type IOccGroup: written from its callers.
package inferno.sim;

import java.awt.Color;

/**
 * A movement group or group template: how close its members keep and how long they wait for each other.
 */
public interface IOccGroup
{
	double getMaxDistance();

	double getSlowdownTime();

	boolean requiresLeader();

	Color getColor();

	/** Position in the KB's list of groups (or of group types). */
	int getID();
}
