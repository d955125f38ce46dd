/*
 * Moves the model view's camera to the stored camera state of the single selected saved view. A
 * view without a camera state leaves the entry disabled.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.IViewObj;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: moves the 3D view's camera to the selected saved view.
 */
public class ShowView extends AMerlinOp implements IEventObserver
{
	/**
	 * ON_UI_THREAD makes UIHook.run perform the camera change on the event thread instead of a
	 * worker thread.
	 */
	public static final UIHook CONTEXT_HOOK = new UIHook(new ShowView(), Intl.intl("&Show View,-,Move the camera to the selected view"), UIHook.ON_UI_THREAD);

	private ShowView()
	{
		SelectionObserver.add(this, IViewObj.class);
		update(null);
	}

	@Override
	public void update(Events e)
	{
		MerlinData data = MerlinApp.getApp().getData();
		setEnabled(data.selection.isSingleExclusive(IViewObj.class) && data.selection.getSelected(IViewObj.class).iterator().next().getCameraState() != null);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		// The camera state is checked again here because the selection can change between update
		// and run.
		data.selection.getSelected(IViewObj.class).stream().findFirst().filter(v -> v.getCameraState() != null)
						.ifPresent(v -> app.getModelView().setCamera(v.getCameraState()));
	}
}
