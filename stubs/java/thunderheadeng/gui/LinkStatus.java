// Replacement for the maker's Swing widget library type LinkStatus: written from its callers.
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/** Keeps components enabled only while a toggle button is enabled and selected. */
public class LinkStatus
{
	public static void link(AbstractButton driver, Component... dependents)
	{
		Runnable update = () -> {
			for (Component c : dependents)
				c.setEnabled(driver.isEnabled() && driver.isSelected());
		};
		for (Component c : dependents)
		{
			if (c instanceof JComponent)
				((JComponent) c).putClientProperty(LinkStatus.class, driver);
		}
		driver.addItemListener(e -> update.run());
		driver.addPropertyChangeListener("enabled", e -> update.run());
		update.run();
	}

	/** False for a component linked to a button that is not selected. */
	static boolean allows(Component c)
	{
		Object driver = c instanceof JComponent ? ((JComponent) c).getClientProperty(LinkStatus.class) : null;
		return !(driver instanceof AbstractButton) || ((AbstractButton) driver).isSelected();
	}
}
