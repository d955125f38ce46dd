// Replacement for the simulator's data model type SetOccPropGoal: written from its callers.
package inferno.data2.ai;

import thunderheadeng.util.IPropertySet.Prop;

/**
 * Set a property of the occupant (the occupant-group property set to null leaves the group).
 */
public class SetOccPropGoal implements IGoal
{
	public final Prop<?> prop;
	public final Object value;

	public SetOccPropGoal(Prop<?> prop, Object value)
	{
		this.prop = prop;
		this.value = value;
	}
}
