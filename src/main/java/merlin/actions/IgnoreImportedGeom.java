/*
 * Marks the selected imported geometry as ignored, as one undo step. The constructor subscribes to
 * selection changes, and update enables the action only while the deep selection holds geometry
 * that is not ignored yet. run builds that list once and hands it to EnableAction.edit both as the
 * state to record and as the objects to change.
 */
package merlin.actions;

import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: marks the selected imported geometry as ignored (model generation skips it), as one
 * undo step.
 */
public class IgnoreImportedGeom extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new IgnoreImportedGeom(), Intl.intl("&Ignore Imported Geometry,-,Mark the selected imported geometry as ignored"));

	private IgnoreImportedGeom()
	{
		SelectionObserver.add(this, ImportedGeom.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(!targets(MerlinApp.getApp().getData()).isEmpty());
	}

	private static List<ImportedGeom> targets(MerlinData data)
	{
		// Geometry that is already ignored is left out, so undo records only real changes. An
		// empty list makes edit do nothing.
		return data.selection.getDeepSelected(ImportedGeom.class).stream().filter(g -> !g.isA(ImportType.IGNORED)).toList();
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		List<ImportedGeom> objs = targets(data);
		// objs is taken once, so the state recorded for undo and the set that is changed are the
		// same objects.
		EnableAction.edit(data, Intl.intl("Ignore Imported Geometry"), objs, () -> objs.forEach(g -> g.setImportedType(ImportType.IGNORED)));
	}
}
