// Replacement for the maker's utility library type MTProcessor: written from its callers.
package thunderheadeng.util.mtproc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a handler over the items of a list on several threads. Each thread has an index in
 * [0, getNumThreads()) and takes items in chunks: STATIC gives each thread one equal share,
 * DYNAMIC one item at a time, GUIDED chunks that shrink as the list runs out. The first failure
 * stops the remaining work and is thrown as the cause of an ExecutionException.
 */
public class MTProcessor
{
	public enum Schedule
	{
		STATIC, DYNAMIC, GUIDED
	}

	@FunctionalInterface
	public interface IProc<T>
	{
		void process(T item, int threadIx, int itemIx) throws Exception;
	}

	private final int d_threads;
	private final Schedule d_schedule;
	private final MTListProcessorPool d_pool;

	public MTProcessor(int threads, Schedule schedule, MTListProcessorPool pool)
	{
		d_threads = Math.max(1, threads);
		d_schedule = schedule;
		d_pool = pool;
	}

	public int getNumThreads()
	{
		return d_threads;
	}

	public <T> void process(List<T> items, IProc<T> proc) throws ExecutionException
	{
		int n = items.size();
		AtomicInteger next = new AtomicInteger();
		AtomicInteger stop = new AtomicInteger();
		List<Future<?>> futures = new ArrayList<>();
		for (int t = 0; t < d_threads; t++)
		{
			int threadIx = t;
			futures.add(d_pool.getExecutor().submit(() ->
			{
				try
				{
					while (stop.get() == 0)
					{
						int start, end;
						synchronized (next)
						{
							start = next.get();
							if (start >= n)
								return null;
							int chunk = d_schedule == Schedule.STATIC ? (n + d_threads - 1) / d_threads
									: d_schedule == Schedule.DYNAMIC ? 1 : Math.max(1, (n - start) / (2 * d_threads));
							end = Math.min(n, start + chunk);
							next.set(end);
						}
						for (int i = start; i < end && stop.get() == 0; i++)
							proc.process(items.get(i), threadIx, i);
					}
					return null;
				}
				catch (Exception | Error e)
				{
					stop.set(1);
					throw e;
				}
			}));
		}
		ExecutionException first = null;
		for (Future<?> f : futures)
		{
			try
			{
				f.get();
			}
			catch (ExecutionException e)
			{
				if (first == null)
					first = e;
			}
			catch (InterruptedException e)
			{
				stop.set(1);
				Thread.currentThread().interrupt();
				throw new ExecutionException(e);
			}
		}
		if (first != null)
			throw first;
	}
}
