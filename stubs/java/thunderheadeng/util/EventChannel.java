// Replacement for the maker's utility library type EventChannel: written from its callers.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects events and delivers them to observers: at once, or, while paused, as one batch on the
 * outermost resume. Pauses nest.
 */
public class EventChannel
{
	/** A key naming a general change. */
	public static final Object EVT_GENERAL = "EventChannel.EVT_GENERAL";

	private final List<IEventObserver> d_observers = new ArrayList<>();
	private int d_paused;
	private Events d_pending = new Events();

	public EventChannel()
	{
	}

	public synchronized void addObserver(IEventObserver o)
	{
		d_observers.add(o);
	}

	public synchronized void removeObserver(IEventObserver o)
	{
		d_observers.remove(o);
	}

	public void changed(Object src, Object... keys)
	{
		Events e = new Events();
		e.changed(src, keys);
		post(e);
	}

	public void added(Object parent, Object child)
	{
		Events e = new Events();
		e.added(parent, child);
		post(e);
	}

	public void removed(Object parent, Object child)
	{
		Events e = new Events();
		e.removed(parent, child);
		post(e);
	}

	public synchronized void pause()
	{
		d_paused++;
	}

	public void resume()
	{
		Events e;
		synchronized (this)
		{
			if (d_paused == 0 || --d_paused > 0 || d_pending.isEmpty())
				return;
			e = d_pending;
			d_pending = new Events();
		}
		deliver(e);
	}

	private void post(Events e)
	{
		synchronized (this)
		{
			if (d_paused > 0)
			{
				d_pending.addAll(e);
				return;
			}
		}
		deliver(e);
	}

	private void deliver(Events e)
	{
		List<IEventObserver> obs;
		synchronized (this)
		{
			obs = new ArrayList<>(d_observers);
		}
		for (IEventObserver o : obs)
			o.update(e);
	}
}
