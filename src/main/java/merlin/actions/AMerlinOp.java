package merlin.actions;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * An operation on the program and its model, run through {@link UIHook}. It carries an enabled state
 * that the hooks wrapping it show.
 */
public abstract class AMerlinOp
{
	private final PropertyChangeSupport d_pcs = new PropertyChangeSupport(this);
	private boolean d_enabled = true;

	public AMerlinOp()
	{
	}

	public abstract void run(MerlinApp app, MerlinData data);

	public boolean isEnabled()
	{
		return d_enabled;
	}

	/** Fires the property "enabled" when the state changes. */
	public void setEnabled(boolean enabled)
	{
		boolean old = d_enabled;
		d_enabled = enabled;
		d_pcs.firePropertyChange("enabled", old, enabled);
	}

	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		d_pcs.addPropertyChangeListener(l);
	}
}
