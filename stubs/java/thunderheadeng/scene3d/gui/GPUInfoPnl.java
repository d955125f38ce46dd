// Stand-in for the maker's 3D-renderer type GPUInfoPnl (the OpenGL renderer can't be had): a
// panel listing what the supplier gives.
package thunderheadeng.scene3d.gui;

import java.awt.GridLayout;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JPanel;

import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

/**
 * Shows the graphics vendor, renderer and OpenGL version, or that there is no renderer.
 */
@SuppressWarnings("serial")
public class GPUInfoPnl extends JPanel
{
	public GPUInfoPnl(Supplier<IRenderSurface.OpenGLInfo> info, boolean readOnly)
	{
		super(new GridLayout(0, 1));
		IRenderSurface.OpenGLInfo i = info == null ? null : info.get();
		if (i == null)
			add(new JLabel("No 3D renderer is available."));
		else
		{
			add(new JLabel("Vendor: " + i.vendor));
			add(new JLabel("Renderer: " + i.renderer));
			add(new JLabel("OpenGL Version: " + i.version));
		}
	}
}
