package merlin.actions;

import java.awt.Component;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Ties an {@link AMerlinOp} to menus, toolbars and the context menu. The spec is
 * "Label with &amp;mnemonic,accelerator or -,short description[,long description]"; the accelerator
 * is in {@link KeyStroke#getKeyStroke(String)} form (e.g. "ctrl S"). The hook is enabled when its op is.
 * <p>
 * Flags of {@link #run} (and of a hook's op): 0 runs the op on a worker thread, 1 on the event thread,
 * 2 in the calling thread; 4 or 64 show no wait cursor. The caller waits in every case (on the event
 * thread, events are still dispatched meanwhile). An error thrown by the op goes to the crash handler.
 */
public class UIHook extends AbstractAction
{
	private static final long serialVersionUID = 1L;
	public static final int ON_UI_THREAD = 1, IN_CALLER = 2, NO_WAIT_CURSOR = 4 | 64;

	private final AMerlinOp d_op;
	private final int d_flags;

	public UIHook(AMerlinOp op, String spec)
	{
		this(op, spec, null, 0);
	}

	public UIHook(AMerlinOp op, String spec, int flags)
	{
		this(op, spec, null, flags);
	}

	public UIHook(AMerlinOp op, String spec, Icon icon)
	{
		this(op, spec, icon, 0);
	}

	public UIHook(AMerlinOp op, String spec, Icon icon, int flags)
	{
		d_op = op;
		d_flags = flags;
		String[] f = spec.split(",", 4);
		int amp = f[0].indexOf('&');
		String label = f[0].replace("&", "");
		putValue(NAME, label);
		if (amp >= 0 && amp < label.length())
		{
			putValue(MNEMONIC_KEY, KeyEvent.getExtendedKeyCodeForChar(label.charAt(amp)));
			putValue(DISPLAYED_MNEMONIC_INDEX_KEY, amp);
		}
		if (f.length > 1 && !f[1].trim().equals("-") && !f[1].isBlank())
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(f[1].trim()));
		if (f.length > 2)
			setShortDesc(f[2]);
		if (f.length > 3)
			putValue(LONG_DESCRIPTION, f[3]);
		if (icon != null)
			putValue(SMALL_ICON, icon);
		super.setEnabled(op.isEnabled());
		op.addPropertyChangeListener(e -> {
			if ("enabled".equals(e.getPropertyName()))
				SwingUtilities.invokeLater(() -> super.setEnabled(op.isEnabled()));
		});
	}

	public AMerlinOp getOp()
	{
		return d_op;
	}

	public void setShortDesc(String desc)
	{
		putValue(SHORT_DESCRIPTION, desc);
	}

	/** A menu item for this hook; it shows the short description as its tooltip. */
	public JMenuItem getMenuItem()
	{
		return new JMenuItem(this);
	}

	@Override
	public boolean isEnabled()
	{
		return d_op.isEnabled();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		d_op.setEnabled(enabled);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (isEnabled())
			run(getComponent(e), (String) getValue(NAME), d_op, d_flags);
	}

	/** The component that fired the event, or null. */
	public static Component getComponent(ActionEvent e)
	{
		return e != null && e.getSource() instanceof Component ? (Component) e.getSource() : null;
	}

	/** The icon at the classpath path, or null when there is none. */
	public static Icon loadIcon(String path)
	{
		URL url = UIHook.class.getClassLoader().getResource(path.startsWith("/") ? path.substring(1) : path);
		return url == null ? null : new ImageIcon(url);
	}

	/** Runs op with the program and its model, as the flags say (see the class comment), and waits for it. */
	public static void run(Component parent, String taskName, AMerlinOp op, int flags)
	{
		MerlinApp app = MerlinApp.getApp();
		MerlinData data = app == null ? null : app.getData();
		Runnable r = () -> {
			try
			{
				op.run(app, data);
			}
			catch (Throwable t)
			{
				Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
				if (h == null)
					t.printStackTrace();
				else
					h.uncaughtException(Thread.currentThread(), new RuntimeException(taskName, t));
			}
		};
		boolean wait = app != null && (flags & NO_WAIT_CURSOR) == 0;
		if (wait)
			app.beginWaitCursor();
		try
		{
			boolean edt = SwingUtilities.isEventDispatchThread();
			if ((flags & IN_CALLER) != 0 || (flags & ON_UI_THREAD) != 0 && edt)
				r.run();
			else if ((flags & ON_UI_THREAD) != 0)
				SwingUtilities.invokeAndWait(r);
			else if (!edt)
				r.run();
			else
			{
				SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
				Thread t = new Thread(() -> {
					r.run();
					loop.exit();
				}, taskName);
				t.start();
				if (!loop.enter())
					t.join();
			}
		}
		catch (Exception e)
		{
			MerlinApp.crash(e);
		}
		finally
		{
			if (wait)
				app.endWaitCursor();
		}
	}
}
