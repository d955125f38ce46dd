/*
 * Finds model objects by name and selects them. run asks for the text in a dialog through data.ui.
 * find checks every element under thirteen model roots while holding the read lock, matching names
 * that contain the text ignoring case. It then replaces the selection with the matches and returns
 * them. run shows a message when nothing matched.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/**
 * Edit &gt; Find: asks for a text and selects every object whose name contains it (ignoring case).
 */
public class FindAction extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new FindAction(), Intl.intl("&Find...,ctrl F,Find objects by name and select them"));

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		String text = data.ui(() -> JOptionPane.showInputDialog(app.getActiveFrame(), Intl.intl("Select the objects whose name contains:"),
						Intl.intl("Find"), JOptionPane.QUESTION_MESSAGE));
		// Null (the dialog was cancelled) and empty input end the action without searching.
		if (text == null || text.isEmpty())
			return;
		if (find(data, text).isEmpty())
			data.ui(() -> JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.intl("No object's name contains \"%s\"."), text),
							Intl.intl("Find"), JOptionPane.INFORMATION_MESSAGE));
	}

	/** Selects the objects of the model whose name contains text, ignoring case, and returns them. */
	public static List<ICompElement> find(MerlinData data, String text)
	{
		// Both the text and each name are lowered with Locale.ROOT, so the match does not depend
		// on the user's default locale.
		String t = text.toLowerCase(Locale.ROOT);
		List<ICompElement> found = new ArrayList<>();
		data.beginRead();
		try
		{
			// Matches are collected root by root in this order. Elements whose name is null are
			// skipped.
			for (Composite<?> root : new Composite<?>[] { data.floors, data.sceneGeom, data.agents, data.elevators, data.materials, data.profiles,
							data.vehicleShapes, data.assistedEvacTeams, data.occGroupTypes, data.behaviors, data.customScripts, data.json, data.regions })
				found.addAll(root.flatten(ICompElement.class, o -> o.getName() != null && o.getName().toLowerCase(Locale.ROOT).contains(t)));
		}
		finally
		{
			data.endRead();
		}
		// When nothing matches, the selection is left as it was.
		if (!found.isEmpty())
			data.selection.set(found);
		return found;
	}
}
