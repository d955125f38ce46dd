package merlin.actions;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Opens a document file or a web address with the desktop's opener (the Help menu's manuals and links);
 * tells the user when it can't.
 */
public class OpenExternalLinkAction extends AMerlinOp
{
	public enum Type
	{
		FILE, URL
	}

	private final Type d_type;
	private final String d_target;

	/** target: the file's path (null when the document was not found) or the URL. */
	public OpenExternalLinkAction(Type type, String target)
	{
		d_type = type;
		d_target = target;
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		try
		{
			if (d_target == null || d_type == Type.FILE && !new File(d_target).isFile())
				throw new IllegalStateException(Intl.intl("The document was not found."));
			Desktop.Action action = d_type == Type.FILE ? Desktop.Action.OPEN : Desktop.Action.BROWSE;
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action))
				throw new UnsupportedOperationException(Intl.intl("This desktop has no program to open it."));
			if (d_type == Type.FILE)
				Desktop.getDesktop().open(new File(d_target));
			else
				Desktop.getDesktop().browse(new URI(d_target));
		}
		catch (Exception e)
		{
			String msg = String.format(Intl.intl("Could not open %s\n%s"), d_target == null ? Intl.intl("the document") : d_target, e.getMessage());
			data.ui(() -> JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.intl("Open"), JOptionPane.ERROR_MESSAGE));
		}
	}
}
