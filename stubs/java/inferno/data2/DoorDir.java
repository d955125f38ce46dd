// Replacement for the simulator's data model type DoorDir: written from its callers.
package inferno.data2;

/**
 * The one way a one-way door may be passed: from its first room to its second (POSITIVE) or back.
 */
public enum DoorDir
{
	POSITIVE, NEGATIVE
}
