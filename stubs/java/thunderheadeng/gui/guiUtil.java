// Replacement for the maker's Swing widget library type guiUtil: written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.net.URL;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import thunderheadeng.util.IPropertySet;

public class guiUtil
{
	/** The named icon from the classpath folder /thunderheadeng/icons, or null when it is not there. */
	public static Icon loadTeciIcon(String name)
	{
		URL u = guiUtil.class.getResource("/thunderheadeng/icons/" + name);
		return u == null ? null : new ImageIcon(u);
	}

	/** Two buttons handing the current or the default preference set to load. */
	public static guiPanel getRenderPrefsBtns(Supplier<IPropertySet> current, Supplier<IPropertySet> defaults, Consumer<IPropertySet> load)
	{
		guiPanel p = new guiPanel(new FlowLayout(FlowLayout.CENTER));
		JButton cur = new JButton("Load Current Settings");
		cur.addActionListener(e -> load.accept(current.get()));
		JButton def = new JButton("Load Default Settings");
		def.addActionListener(e -> load.accept(defaults.get()));
		p.add(cur);
		p.add(def);
		return p;
	}

	/** Enables target only while button is selected. */
	public static void link(AbstractButton button, Component target)
	{
		LinkStatus.link(button, target);
	}

	/** Enables the group's components only while button is selected. */
	public static void link(AbstractButton button, ComponentGroup2 group)
	{
		LinkStatus.link(button, group.getComponents());
	}
}
