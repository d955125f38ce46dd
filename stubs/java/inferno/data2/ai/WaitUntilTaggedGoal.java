// Replacement for the simulator's data model type WaitUntilTaggedGoal: written from its callers.
package inferno.data2.ai;

import java.util.function.Predicate;

import inferno.data2.Occupant;
import inferno.data2.Tag;
import inferno.sim.OccSource;

/**
 * Wait until every occupant (of the sources) passing the filters has the tags passing the tag filter.
 */
public class WaitUntilTaggedGoal implements IGoal
{
	public final Predicate<Occupant> occFilter;
	public final Predicate<OccSource> occSourceFilter;
	public final Predicate<Tag> tagFilter;

	public WaitUntilTaggedGoal(Predicate<Occupant> occFilter, Predicate<OccSource> occSourceFilter, Predicate<Tag> tagFilter)
	{
		this.occFilter = occFilter;
		this.occSourceFilter = occSourceFilter;
		this.tagFilter = tagFilter;
	}
}
