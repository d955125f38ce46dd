package merlin.data.camera;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;

/**
 * A camera object that holds a camera state.
 */
public interface IViewObj extends ICameraObj
{
	void setCameraState(CameraRecord state);

	CameraRecord getCameraState();
}
