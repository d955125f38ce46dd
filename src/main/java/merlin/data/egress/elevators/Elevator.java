package merlin.data.egress.elevators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.EgressRoom;

/**
 * An elevator of the model (listed in the model's elevators group): the rooms it serves, one per level.
 */
public class Elevator extends NamedMerlinObj implements ICompElement, IRestorable
{
	static final long serialVersionUID = 1L;

	private final List<EgressRoom> d_levels;

	public Elevator(String name, List<EgressRoom> levels)
	{
		super(name);
		d_levels = new ArrayList<>(levels);
	}

	public List<EgressRoom> getLevels()
	{
		return Collections.unmodifiableList(d_levels);
	}
}
