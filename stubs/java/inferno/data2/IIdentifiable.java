// Replacement for the simulator's data model type IIdentifiable: written from its callers.
package inferno.data2;

/**
 * An object with a numeric id (e.g. a mesh triangle's position).
 */
public interface IIdentifiable
{
	int getId();
}
