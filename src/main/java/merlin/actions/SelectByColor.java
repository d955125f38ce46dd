/*
 * Stays enabled while any selected object has a colour property. On run it gathers the colours of
 * the selected objects that have one, then selects every object on the floors whose colour equals
 * one of them.
 */
package merlin.actions;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: selects the model components (on the floors) whose colour is that of a selected one.
 */
public class SelectByColor extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new SelectByColor(), Intl.intl("Select by Co&lor,-,Select the objects of the same colour"));

	private SelectByColor()
	{
		SelectionObserver.add(this, IMerlinObj.class);
		// Sets the first enabled state before any selection event arrives.
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(MerlinApp.getApp().getData().selection.getSelected(IMerlinObj.class).stream().anyMatch(o -> o.getPropTypes(0).contains(MerlinData.COLOR)));
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Set<Object> colors = new java.util.HashSet<>();
		for (IMerlinObj o : data.selection.getSelected(IMerlinObj.class))
			if (o.getPropTypes(0).contains(MerlinData.COLOR))
				colors.add(o.getProperty(MerlinData.COLOR));
		List<IMerlinObj> ans = data.floors.flatten(IMerlinObj.class).stream()
						.filter(o -> o.getPropTypes(0).contains(MerlinData.COLOR) && colors.stream().anyMatch(c -> Objects.equals(c, o.getProperty(MerlinData.COLOR)))).toList();
		data.selection.set(ans);
	}
}
