/*
 * Defines a library group whose members are vehicle shapes: it gives its base class one static
 * type filter over the shape and shape-group classes, and makes each new sub-group another group
 * of this kind under a translated default name.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * Group of vehicle shapes (the model's vehicle shape library and its sub-groups).
 */
public class VehicleShapeComp extends Composite<VehicleShape>
{
	static final long serialVersionUID = 1L;

	/**
	 * Static, so every vehicle shape group shares this one filter object.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(VehicleShape.class, VehicleShapeComp.class);

	public VehicleShapeComp(String name)
	{
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new VehicleShapeComp(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Vehicle Shape Group");
	}
}
