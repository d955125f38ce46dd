// Replacement for the maker's utility library type MTListProcessorPool: written from its callers.
package thunderheadeng.util.mtproc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The worker threads an MTProcessor runs on (daemon threads, created as needed and kept idle for
 * a minute).
 */
public class MTListProcessorPool
{
	private final ExecutorService d_exec = Executors.newCachedThreadPool(r ->
	{
		Thread t = new Thread(r, "MTListProcessorPool");
		t.setDaemon(true);
		return t;
	});

	ExecutorService getExecutor()
	{
		return d_exec;
	}
}
