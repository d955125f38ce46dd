package merlin.data.camera;

import merlin.data.ICompElement;

/**
 * A camera-related model object (views, tours).
 */
public interface ICameraObj extends ICompElement
{
}
