/*
 * A named material that keeps a colour beside its name. Colour reads and writes go through the
 * generic property calls, and any other property is handed to the parent. restoreFrom copies the
 * name and colour from a snapshot while updates are paused.
 */
package merlin.data.material;

import java.awt.Color;
import java.util.Set;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.Sets;

/**
 * A named surface material with its display colour (e.g. read with imported CAD geometry).
 */
public class Material extends NamedMerlinObj implements ICompElement, IRestorable
{
	static final long serialVersionUID = 1L;

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, MerlinData.COLOR);

	private Color d_color;

	public Material(String name, Color color)
	{
		super(name);
		d_color = color;
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object propID, T val)
	{
		// Only a colour that differs from the current one is stored and fires a change event; an
		// equal colour changes nothing.
		if (propID != MerlinData.COLOR)
			super.setProperty(propID, val);
		else if (!val.equals(d_color))
		{
			d_color = (Color) val;
			changedEvt(propID);
		}
	}

	@Override
	public Object getProperty(Object propID)
	{
		return propID == MerlinData.COLOR ? d_color : super.getProperty(propID);
	}

	@Override
	public void restoreFrom(Object snapshot)
	{
		if (!(snapshot instanceof Material))
			return;
		pauseUpdates();
		setName(((Material) snapshot).getName());
		// Colour goes through setProperty, so an unchanged colour fires no event.
		setProperty(MerlinData.COLOR, ((Material) snapshot).d_color);
		resumeUpdates();
	}
}
