package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.camera.CameraTourKeyFrame;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Model menu and context menu (in the selected group of the scene): saves the 3D view's current camera
 * as a named view, as one undo step, and selects it.
 */
public class NewViewFromCamera extends AMerlinOp implements IEventObserver
{
	public static final UIHook MENU_HOOK = new UIHook(new NewViewFromCamera(true), Intl.intl("New &View from Camera,-,Save the current camera as a view"), UIHook.ON_UI_THREAD);
	public static final UIHook CONTEXT_HOOK = new UIHook(new NewViewFromCamera(false), Intl.intl("New &View from Camera,-,Save the current camera as a view in the selected group"), UIHook.ON_UI_THREAD);

	/** A saved view: a camera state with a name of its own. */
	public static class SavedView extends CameraTourKeyFrame
	{
		static final long serialVersionUID = 1L;

		private String d_name;

		public SavedView(String name, CameraRecord camera)
		{
			d_name = name;
			setCameraState(camera);
		}

		@Override
		public String getName()
		{
			return d_name;
		}

		@Override
		public void setName(String name)
		{
			d_name = name;
			changedEvt();
		}

		@Override
		public void restoreFrom(Object o)
		{
			super.restoreFrom(o);
			if (o instanceof SavedView)
				setName(((SavedView) o).d_name);
		}

		@Override
		public String toString()
		{
			return d_name;
		}
	}

	private final boolean d_menu;

	private NewViewFromCamera(boolean menu)
	{
		d_menu = menu;
		if (!menu)
		{
			SelectionObserver.add(this, Composite.class);
			update(null);
		}
	}

	@Override
	public void update(Events e)
	{
		setEnabled(target(MerlinApp.getApp().getData()) != null);
	}

	/** The single selected group, if it takes views. */
	private static Composite<?> target(MerlinData data)
	{
		if (!data.selection.isSingleExclusive(Composite.class))
			return null;
		Composite<?> c = data.selection.getSelected(Composite.class).iterator().next();
		return c.getFilter().test(new SavedView("", null)) ? c : null;
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Composite<?> c = d_menu ? data.sceneGeom : target(data);
		if (c != null)
			newView(data, c, app.getModelView().getCamera());
	}

	/** Adds a view of the camera, named "View n", to the group, as one undo step, and selects it. */
	public static SavedView newView(MerlinData data, Composite<?> group, CameraRecord camera)
	{
		SavedView v = new SavedView(Intl.intl("View") + " " + (data.sceneGeom.flatten(SavedView.class).size() + 1), camera);
		data.beginWrite();
		try
		{
			Undo.begin(Intl.intl("New View"));
			try
			{
				AddObject.add(data, group, group.getMembers().size(), v);
			}
			finally
			{
				Undo.end(data);
			}
			data.selection.set(v);
		}
		finally
		{
			data.endWrite();
		}
		return v;
	}
}
