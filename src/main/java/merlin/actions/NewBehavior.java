/*
 * Builds a new occupant behaviour from a small dialog and inserts it into a behaviour group. run
 * picks the target group and shows the dialog through data.ui. It turns the answers into actions
 * (an optional constant wait, then a change-behaviour or go-to-exits step) and passes them to
 * newBehavior, which adds them under the write lock as one undo step and selects the result. The
 * menu instance always targets the top-level behaviours.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.WaitActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.Urn;

/**
 * Model &gt; New Behavior and context menu (in the selected behaviour group): asks a name, an optional
 * wait and the final step (go to any exit, or change to another behaviour), and adds the behaviour with
 * those actions, as one undo step. Its actions are edited afterwards with Edit Properties.
 */
public class NewBehavior extends AMerlinOp implements IEventObserver
{
	public static final UIHook MENU_HOOK = new UIHook(new NewBehavior(true), Intl.intl("New &Behavior...,-,Create a new occupant behavior"));
	public static final UIHook CONTEXT_HOOK = new UIHook(new NewBehavior(false), Intl.intl("New &Behavior...,-,Create a new behavior in the selected group"));

	private final boolean d_menu;

	private NewBehavior(boolean menu)
	{
		d_menu = menu;
		// Only the context instance observes the selection; the menu instance never calls update,
		// so its enabled state is not tied to the selection.
		if (!menu)
		{
			SelectionObserver.add(this, BehaviorRoot.class);
			update(null);
		}
	}

	@Override
	public void update(Events e)
	{
		setEnabled(MerlinApp.getApp().getData().selection.isSingleExclusive(BehaviorRoot.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		// The context instance also falls back to the top-level behaviours when, at run time, the
		// selection is not a single behaviour group.
		BehaviorRoot parent = d_menu || !data.selection.isSingleExclusive(BehaviorRoot.class) ? data.behaviors : data.selection.getSelected(BehaviorRoot.class).iterator().next();
		// This list is copied before the dialog opens. It supplies both the default name's number
		// (3 existing behaviours give "Behavior 4") and the change-to choices, which span all
		// groups.
		List<Behavior> others = new ArrayList<>(data.behaviors.flatten(Behavior.class));
		Object[] in = data.ui(() -> {
			guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("New Behavior"), 9);
			GridBagHelper h = new GridBagHelper(dlg.getDialogPane());
			guiTextField name = new guiTextField();
			name.setText(Intl.intl("Behavior") + " " + (others.size() + 1));
			JCheckBox wait = new JCheckBox(Intl.intl("Wait first:"));
			MerlinUDF time = new MerlinUDF(SI.SECOND);
			time.setValue(new UnitDouble(10, SI.SECOND));
			List<Object> ends = new ArrayList<>();
			ends.add(Intl.intl("Go to any exit"));
			ends.addAll(others);
			guiComboBox<Object> end = new guiComboBox<>(ends);
			h.addRow(Intl.intl("Name:"), name);
			h.addRow(wait, time);
			h.addRow(Intl.intl("Then (go to exits, or change to):"), end);
			h.finalizeRows();
			// a blank name is refused and the dialog shown again
			while (dlg.doModal() == 1)
			{
				if (!name.getText().isBlank())
					return new Object[] { name.getText(), wait.isSelected() ? time.getValue() : null, end.getSelectedItem() };
				JOptionPane.showMessageDialog(dlg, Intl.intl("Please provide a name."), Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
			}
			return null;
		});
		if (in == null)
			return;
		List<IBehaviorAction> actions = new ArrayList<>();
		if (in[1] != null)
		{
			WaitActionBuilder wb = new WaitActionBuilder(data);
			wb.setWaitTime(new ConstantCurve<>((UnitDouble) in[1]));
			actions.add(wb.build());
		}
		// The first combo entry is the go-to-exits string, so any choice that is not a Behavior
		// ends with GotoExits.
		actions.add(in[2] instanceof Behavior ? new ChangeBehavior(new Urn<>((Behavior) in[2])) : new GotoExits());
		newBehavior(data, parent, ((String) in[0]).trim(), actions);
	}

	/** Adds a behaviour with the actions, in order, to the group, as one undo step, and selects it. */
	public static Behavior newBehavior(MerlinData data, BehaviorRoot parent, String name, List<IBehaviorAction> actions)
	{
		Behavior b = new Behavior(name);
		b.setColor(MerlinUtil.newRandomOccColor());
		b.addAll(actions);
		data.beginWrite();
		try
		{
			Undo.begin(Intl.intl("New Behavior"));
			try
			{
				// Inserting at the member count places the behaviour last in the group. The inner
				// finally closes the undo step even if adding fails, and the selection is set
				// outside that step.
				AddObject.add(data, parent, parent.getMembers().size(), b);
			}
			finally
			{
				Undo.end(data);
			}
			data.selection.set(b);
		}
		finally
		{
			data.endWrite();
		}
		return b;
	}
}
