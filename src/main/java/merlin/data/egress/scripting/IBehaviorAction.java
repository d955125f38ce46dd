package merlin.data.egress.scripting;

import merlin.data.ICompElement;
import merlin.data.IRestorable;

/**
 * One step of a {@link Behavior}. A terminal action ends the occupant's script (e.g. leaving through an exit).
 */
public interface IBehaviorAction extends ICompElement, IRestorable
{
	boolean isTerminal();

	@Override
	Object clone();
}
