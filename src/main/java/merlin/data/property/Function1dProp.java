package merlin.data.property;

import merlin.data.value.IFunction1d;

import thunderheadeng.util.IPropertySet;

/**
 * Property holding a one-dimensional function, with a label and an optional tooltip text.
 */
public class Function1dProp extends IPropertySet.Prop<IFunction1d> implements INamedProp<IFunction1d>
{
	static final long serialVersionUID = 1L;

	public final String desc;
	public final String longDesc;

	public Function1dProp(String key, IFunction1d defVal, String desc, String longDesc)
	{
		super(key, defVal);
		this.desc = desc;
		this.longDesc = longDesc;
	}

	@Override
	public String getDesc()
	{
		return desc;
	}
}
