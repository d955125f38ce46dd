// Stand-in for the maker's 3D-renderer type SnapMode (the renderer can't be had).
package thunderheadeng.scene3d.navtools;

/**
 * What a picked point snaps to.
 */
public enum SnapMode
{
	ANY
}
