// Replacement for the maker's native-transfer type Native: written from its callers. Calls are
// queued into a byte buffer and flushed to the native library, which runs them in order.
package thunderheadeng.io.nativexfer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The queue of native calls. All native work runs on one thread, the native thread; flush and
 * invokeAndWait hand work to it and wait.
 * Queue records (native byte order): NEW key, class name; CALL key, method, argument count, then
 * per argument a tag ('I' int, 'D' double) and the value; DELETE key.
 */
public class Native
{
	public static final Native manager = new Native();

	static final int NEW = 1, CALL = 2, DELETE = 3;

	static
	{
		try
		{
			System.loadLibrary("Pathfinder_jni");
		}
		catch (UnsatisfiedLinkError e)
		{
			// The application loads the library itself from its install folder; if it is really
			// missing, the first native call fails.
		}
	}

	private static volatile Thread s_thread;
	private static final ExecutorService THREAD = Executors.newSingleThreadExecutor(r -> {
		s_thread = new Thread(r, "native");
		s_thread.setDaemon(true);
		return s_thread;
	});

	private ByteBuffer d_queue = newBuffer(1 << 12);

	private Native()
	{
	}

	private static native void flushNative(ByteBuffer queue, int length);

	/** Queues a call of method number methodOrdinal of the native peer of target. */
	public synchronized void execMethod(Class<?> cls, Object target, int methodOrdinal, Object[] args)
	{
		room(16 + 9 * args.length);
		d_queue.putInt(CALL).putInt(((ANativeObject) target).getKey()).putInt(methodOrdinal).putInt(args.length);
		for (Object a : args)
		{
			if (a instanceof Integer)
				d_queue.put((byte) 'I').putInt((Integer) a);
			else if (a instanceof Double)
				d_queue.put((byte) 'D').putDouble((Double) a);
			else
				throw new IllegalArgumentException("Unsupported native argument: " + a);
		}
	}

	synchronized void queueNew(int key, Class<?> cls)
	{
		byte[] name = cls.getName().replace('.', '/').getBytes(StandardCharsets.UTF_8);
		room(12 + name.length);
		d_queue.putInt(NEW).putInt(key).putInt(name.length).put(name);
	}

	synchronized void queueDelete(int key)
	{
		room(8);
		d_queue.putInt(DELETE).putInt(key);
	}

	/** Runs all queued calls on the native thread and waits for them. */
	public void flush()
	{
		final ByteBuffer buf;
		synchronized (this)
		{
			if (d_queue.position() == 0)
				return;
			buf = d_queue;
			d_queue = newBuffer(buf.capacity());
		}
		invokeAndWait(() -> flushNative(buf, buf.position()));
	}

	/** Runs r on the native thread and waits; exceptions thrown by r are rethrown. */
	public static void invokeAndWait(Runnable r)
	{
		if (Thread.currentThread() == s_thread)
		{
			r.run();
			return;
		}
		Future<?> f = THREAD.submit(r);
		try
		{
			f.get();
		}
		catch (ExecutionException e)
		{
			Throwable c = e.getCause();
			if (c instanceof RuntimeException)
				throw (RuntimeException) c;
			if (c instanceof Error)
				throw (Error) c;
			throw new RuntimeException(c);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}

	private void room(int n)
	{
		if (d_queue.remaining() >= n)
			return;
		ByteBuffer b = newBuffer(Math.max(2 * d_queue.capacity(), d_queue.position() + n));
		d_queue.flip();
		b.put(d_queue);
		d_queue = b;
	}

	private static ByteBuffer newBuffer(int size)
	{
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}
}
