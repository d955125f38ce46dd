/*
 * Keeps the colour common to egress components and exposes it, next to the name, through the
 * generic property calls. Colour changes go out as COLOR change events, and opacity is always
 * full.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.Sets;

/**
 * Base of the egress components: their colour, with the name and colour properties; drawn opaque.
 */
public abstract class AEgressComp extends NamedMerlinObj implements IEgressComp
{
	static final long serialVersionUID = 1L;

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, MerlinData.COLOR);

	/**
	 * Package-private, so subclasses in this package can read and copy it directly, as snapshot
	 * restores do.
	 */
	Color d_color;

	public AEgressComp(String name, Color color)
	{
		super(name);
		d_color = color;
	}

	@Override
	public Color getColor()
	{
		return d_color;
	}

	public void setColor(Color c)
	{
		// An equal colour returns early, so no change event fires.
		if (c.equals(d_color))
			return;
		d_color = c;
		changedEvt(MerlinData.COLOR);
	}

	@Override
	public double getOpacity()
	{
		return 1.0;
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object propID, T val)
	{
		// Only COLOR is handled here; every other ID goes to the base class.
		if (propID == MerlinData.COLOR)
			setColor((Color) val);
		else
			super.setProperty(propID, val);
	}

	@Override
	public Object getProperty(Object propID)
	{
		return propID == MerlinData.COLOR ? getColor() : super.getProperty(propID);
	}
}
