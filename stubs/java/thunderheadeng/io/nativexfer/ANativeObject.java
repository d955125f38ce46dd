// Replacement for the maker's native-transfer type ANativeObject: written from its callers.
package thunderheadeng.io.nativexfer;

import java.lang.ref.Cleaner;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Java object with a peer in the native library. The peer is created through the call queue
 * (Native.manager) under a key, and deleted through it once this object is unreachable.
 */
public abstract class ANativeObject
{
	private static final AtomicInteger NEXT_KEY = new AtomicInteger(1);
	private static final Cleaner CLEANER = Cleaner.create();

	private final int d_key = NEXT_KEY.getAndIncrement();

	protected ANativeObject()
	{
		Native.manager.queueNew(d_key, resolveNativeClass());
		final int key = d_key;
		CLEANER.register(this, () -> Native.manager.queueDelete(key));
	}

	/** The class whose native peer type this object has. */
	public abstract Class<?> resolveNativeClass();

	/** The key of the native peer. */
	public int getKey()
	{
		return d_key;
	}
}
