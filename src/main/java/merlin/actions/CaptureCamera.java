/*
 * Listens to the selection and enables itself only when exactly one IViewObj is selected
 * exclusively. Running it reads the main model view's camera and writes it into that view object
 * through EnableAction.edit, which makes the change one undo step.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.IViewObj;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context menu: stores the 3D view's current camera into the selected saved view, as one undo step.
 */
public class CaptureCamera extends AMerlinOp implements IEventObserver
{
	public static final UIHook CONTEXT_HOOK = new UIHook(new CaptureCamera(), Intl.intl("&Capture Camera,-,Store the current camera in the selected view"), UIHook.ON_UI_THREAD);

	private CaptureCamera()
	{
		SelectionObserver.add(this, IViewObj.class);
		// Sets the enabled state right away, before any selection event arrives.
		update(null);
	}

	@Override
	public void update(Events e)
	{
		setEnabled(MerlinApp.getApp().getData().selection.isSingleExclusive(IViewObj.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		CameraRecord c = app.getModelView().getCamera();
		// The camera is read before the edit, so the stored state is the one at the moment of the
		// click.
		data.selection.getSelected(IViewObj.class).stream().findFirst()
						.ifPresent(v -> EnableAction.edit(data, Intl.intl("Capture Camera"), v, () -> v.setCameraState(c)));
	}
}
