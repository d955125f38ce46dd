package merlin.data;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import thunderheadeng.util.EventChannel;

/**
 * Base of the model objects: the owning model (domain) and change events.
 */
public abstract class AMerlinObj implements IMerlinObj, Cloneable
{
	static final long serialVersionUID = 1L;

	private transient MerlinData d_domain;
	private transient int d_paused;
	private transient Set<Object> d_pending;

	/** No properties unless a subclass has some. */
	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return Collections.emptySet();
	}

	@Override
	public <T> void setProperty(Object propID, T val)
	{
	}

	@Override
	public Object getProperty(Object propID)
	{
		return NOT_SUPPORTED;
	}

	/** The model holding this object, or null when it is detached. */
	public Object getDomain()
	{
		return d_domain;
	}

	/** Called by the model and composites when this object joins or leaves a model. */
	public void setDomain(MerlinData domain)
	{
		if (domain == d_domain)
			return;
		if (d_domain != null)
			d_domain.left(this);
		d_domain = domain;
		if (domain != null)
			domain.joined(this);
	}

	/** A detached field copy: the copy belongs to no model. */
	@Override
	public Object clone()
	{
		try
		{
			AMerlinObj c = (AMerlinObj) super.clone();
			c.d_domain = null;
			c.d_paused = 0;
			c.d_pending = null;
			return c;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The undo snapshot of the restorable subclasses unless they take another: a detached copy. */
	public Object getRestoreObj()
	{
		return clone();
	}

	/** A general change. */
	public void changedEvt()
	{
		changedEvt(EventChannel.EVT_GENERAL);
	}

	/** Reports a change of the given property IDs to the model; held back while paused. */
	public void changedEvt(Object... ids)
	{
		if (d_domain == null)
			return;
		if (d_paused > 0)
		{
			if (d_pending == null)
				d_pending = new LinkedHashSet<>();
			for (Object id : ids)
				d_pending.add(id);
			return;
		}
		d_domain.changed(this, ids);
	}

	public void pauseUpdates()
	{
		d_paused++;
	}

	public void resumeUpdates()
	{
		if (d_paused > 0 && --d_paused == 0 && d_pending != null)
		{
			Object[] ids = d_pending.toArray();
			d_pending = null;
			changedEvt(ids);
		}
	}
}
