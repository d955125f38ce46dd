// Stand-in for the maker's 3D-renderer type IRenderSurface (the OpenGL renderer can't be had).
package thunderheadeng.scene3d.nativebuffered;

/**
 * A surface the 3D view renders on.
 */
public interface IRenderSurface
{
	/** What the graphics driver reports: vendor, renderer and OpenGL version. */
	final class OpenGLInfo
	{
		public final String vendor;
		public final String renderer;
		public final String version;

		public OpenGLInfo(String vendor, String renderer, String version)
		{
			this.vendor = vendor;
			this.renderer = renderer;
			this.version = version;
		}
	}
}
