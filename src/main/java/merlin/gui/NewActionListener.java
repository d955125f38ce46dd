package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/**
 * Adds a new object through a NewObject (name prompt, one undo step) into its default group, without
 * opening an editor: for the "New..." button of a manager dialog.
 */
public class NewActionListener<T extends ICompElement> implements ActionListener
{
	private final NewObject<T> d_newObject;

	public NewActionListener(NewObject<T> newObject)
	{
		d_newObject = newObject;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		UIHook.run(UIHook.getComponent(e), "NewActionListener", new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData data)
			{
				d_newObject.add(app, data, false);
			}
		}, 0);
	}
}
