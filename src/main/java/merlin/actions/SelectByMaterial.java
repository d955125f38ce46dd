/*
 * Selects every imported geometry in the scene that shares at least one material with the
 * selection. The selection's materials are those of directly selected materials and of the faces
 * of deep-selected imported geometry. The same materials(data) set drives both the enabled state,
 * refreshed on selection changes, and run. The sets compare by identity, so two distinct but equal
 * material objects don't match.
 */
package merlin.actions;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;

/**
 * Context menu: selects the imported geometry whose faces use a material of the selected geometry (or a
 * selected material).
 */
public class SelectByMaterial extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new SelectByMaterial(), Intl.intl("Select by &Material,-,Select the geometry with the same material"));

	private SelectByMaterial()
	{
		SelectionObserver.add(this, ImportedGeom.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(!materials(MerlinApp.getApp().getData()).isEmpty());
	}

	/** The selected materials and those of the selected geometry's faces. */
	private static Set<Object> materials(MerlinData data)
	{
		Set<Object> ans = new IdentityHashSet<>(data.selection.getSelected(Material.class));
		for (ImportedGeom g : data.selection.getDeepSelected(ImportedGeom.class))
			ans.addAll(materials(g));
		return ans;
	}

	/** The materials of the geometry's faces. */
	public static Set<Object> materials(ImportedGeom g)
	{
		IDisplayProps props = g.getDisplayGeom(null).props;
		// Geometry with no display properties adds no material.
		if (props == null)
			return Collections.emptySet();
		Set<Object> ans = new IdentityHashSet<>();
		// i runs over the geometry's faces and reads the same index of props; only face props that
		// have a material are counted.
		for (int i = 0, n = g.getGeom().getNumPrims(IGeom.FACES); i < n; i++)
			if (props.get(i) instanceof IPrimProps.Face && ((IPrimProps.Face) props.get(i)).material != null)
				ans.add(((IPrimProps.Face) props.get(i)).material);
		return ans;
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Set<Object> mats = materials(data);
		// Each scene geometry's face materials are gathered again here, so the work grows with the
		// number of faces in the scene.
		List<ImportedGeom> ans = data.sceneGeom.flatten(ImportedGeom.class).stream().filter(g -> materials(g).stream().anyMatch(mats::contains)).toList();
		data.selection.set(ans);
	}
}
