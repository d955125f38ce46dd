package merlin.actions;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: asks a new name for the selected object and gives it, as one undo step.
 */
public class RenameAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new RenameAction(), Intl.intl("Re&name...,F2,Rename the selected object"));

	private RenameAction()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(target(MerlinApp.getApp().getData()) != null);
	}

	/** The single selected object, if it has a name that can be set and restored. */
	private static IMerlinObj target(MerlinData data)
	{
		if (!data.selection.isSingleExclusive(IRestorable.class))
			return null;
		IMerlinObj o = data.selection.getSelected(IMerlinObj.class).stream().findFirst().orElse(null);
		return o != null && o.getPropTypes(0).contains(NamedMerlinObj.NAME) ? o : null;
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		IMerlinObj o = target(data);
		if (o == null)
			return;
		String name = data.ui(() -> (String) JOptionPane.showInputDialog(app.getMainFrame(), Intl.intl("Name:"), Intl.intl("Rename"), JOptionPane.PLAIN_MESSAGE, null, null, o.getProperty(NamedMerlinObj.NAME)));
		rename(data, o, name);
	}

	/** Gives the object the name (blank or null: nothing), as one undo step. */
	public static void rename(MerlinData data, IMerlinObj o, String name)
	{
		if (name != null && !name.isBlank())
			EnableAction.edit(data, Intl.intl("Rename"), o, () -> o.setProperty(NamedMerlinObj.NAME, name.trim()));
	}
}
