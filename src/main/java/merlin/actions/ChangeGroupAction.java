package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: moves the selected objects to another group of the same tree that takes them all,
 * chosen from a list, as one undo step.
 */
public class ChangeGroupAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new ChangeGroupAction(), Intl.intl("Change &Group...,-,Move the selected objects to another group"));

	private ChangeGroupAction()
	{
		SelectionObserver.add(this, ICompElement.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		MerlinData data = MerlinApp.getApp().getData();
		setEnabled(!groups(data, Delete.deletable(data)).isEmpty());
	}

	/** The groups of the objects' tree, other than their own, that take all of them and are not inside them. */
	public static List<Composite<?>> groups(MerlinData data, Collection<? extends ICompElement> objs)
	{
		List<Composite<?>> ans = new ArrayList<>();
		if (objs.isEmpty())
			return ans;
		Object root = objs.iterator().next();
		while (data.hierarchy.getParent(root) != null)
			root = data.hierarchy.getParent(root);
		if (!(root instanceof Composite))
			return ans;
		List<Composite<?>> all = new ArrayList<>();
		all.add((Composite<?>) root);
		for (Composite<?> c : ((Composite<?>) root).flatten(Composite.class))
			all.add(c);
		for (Composite<?> c : all)
		{
			boolean ok = true;
			for (Object p = c; p != null && ok; p = data.hierarchy.getParent(p))
				ok = !objs.contains(p);
			for (ICompElement o : objs)
				ok &= data.hierarchy.getParent(o) != c && c.getFilter().test(o);
			if (ok && !ans.contains(c))
				ans.add(c);
		}
		return ans;
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		List<ICompElement> objs = Delete.deletable(data);
		Object[] groups = groups(data, objs).toArray();
		if (groups.length == 0)
			return;
		Object to = data.ui(() -> JOptionPane.showInputDialog(app.getMainFrame(), Intl.intl("Move to group:"), Intl.intl("Change Group"), JOptionPane.PLAIN_MESSAGE, null, groups, groups[0]));
		if (to != null)
			move(data, objs, (Composite<?>) to);
	}

	/** Moves the objects from their groups to the end of target, as one undo step. */
	public static void move(MerlinData data, List<ICompElement> objs, Composite<?> target)
	{
		List<Object> undo = new ArrayList<>();
		for (ICompElement o : objs)
			if (!undo.contains(data.hierarchy.getParent(o)))
				undo.add(data.hierarchy.getParent(o));
		undo.add(target);
		EnableAction.edit(data, Intl.intl("Change Group"), undo, () -> {
			for (ICompElement o : objs)
			{
				((Composite<?>) data.hierarchy.getParent(o)).remove(o);
				target.add(o);
			}
			data.selection.set(objs);
		});
	}
}
