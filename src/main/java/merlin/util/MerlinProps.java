package merlin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Settings bean of a tool (builders): tells its listeners which property changed. While a change is being
 * reported, further changes are refused (lock returns false), so listeners cannot re-enter the setters.
 */
public class MerlinProps
{
	private final List<Consumer<Object>> d_listeners = new ArrayList<>();
	private int d_busy;

	public void addListener(Consumer<Object> l)
	{
		d_listeners.add(l);
	}

	/** Starts a change; false when one is already in progress. */
	protected boolean lock()
	{
		if (d_busy > 0)
			return false;
		d_busy++;
		return true;
	}

	protected void release()
	{
		d_busy--;
	}

	/** Starts a notification without the check of lock. */
	protected void pause()
	{
		d_busy++;
	}

	protected void resume()
	{
		d_busy--;
	}

	protected void firePropChanged(Object key)
	{
		for (Consumer<Object> l : new ArrayList<>(d_listeners))
			l.accept(key);
	}
}
