package merlin.actions;

import java.awt.Color;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.importgeom.ImportCAD;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;

/**
 * Context menu: adds a background quad (ignored imported geometry) under the selected imported
 * geometry, spanning its extent at its lowest height, as one undo step.
 */
public class AddBackgroundQuad extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new AddBackgroundQuad(), Intl.intl("Add Background &Quad,-,Add a background quad under the selected geometry"));

	private AddBackgroundQuad()
	{
		SelectionObserver.enableOnSelected(this, ImportedGeom.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		AABox b = new AABox();
		for (ImportedGeom g : data.selection.getDeepSelected(ImportedGeom.class))
			b.add(g.getBounds());
		if (b.isEmpty() || b.isInfinite())
			return;
		ImportedGeom quad = ImportCAD.createBackgroundQuad(b, 0, new Color(0.85f, 0.85f, 0.85f));
		data.beginWrite();
		try
		{
			Undo.begin(Intl.intl("Add Background Quad"));
			try
			{
				AddObject.add(data, data.sceneGeom, 0, quad);
			}
			finally
			{
				Undo.end(data);
			}
		}
		finally
		{
			data.endWrite();
		}
	}
}
