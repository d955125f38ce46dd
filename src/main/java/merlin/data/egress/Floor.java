package merlin.data.egress;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypeFilter;

/**
 * A floor of the building: the rooms, doors, stairs and ramps on it (in groups if wanted), and the
 * elevation new objects are placed at.
 */
public class Floor extends GeomComposite<IEgressComp>
{
	static final long serialVersionUID = 1L;

	private static final Predicate<ICompElement> s_filter = new TypeFilter(IEgressComp.class, MerlinData.Group.class);

	private UnitDouble d_workingZ = new UnitDouble(0, SI.METER);

	public Floor(String name)
	{
		super(name);
	}

	public UnitDouble getWorkingZ()
	{
		return d_workingZ;
	}

	/** The elevation new rooms, images and imports on this floor are placed at. */
	public void setWorkingZ(UnitDouble z)
	{
		d_workingZ = z;
		changedEvt();
	}

	/** The snapshot's working Z comes back too. */
	@Override
	public void restoreFrom(Object snapshot)
	{
		super.restoreFrom(snapshot);
		if (snapshot instanceof Floor)
			setWorkingZ(((Floor) snapshot).d_workingZ);
	}

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new MerlinData.Group<>(name, IEgressComp.class, MerlinData.Group.class);
	}
}
