// Replacement for the maker's Swing widget library type ComponentGroup2: written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/** The components added between GridBagHelper.beginGroup and endGroup, to be linked together. */
public class ComponentGroup2
{
	private final List<Component> d_comps = new ArrayList<>();

	void add(Component c)
	{
		d_comps.add(c);
	}

	public Component[] getComponents()
	{
		return d_comps.toArray(new Component[0]);
	}
}
