package merlin.data.egress.agents;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * An occupant model file in the avatar folder, named by its file name without extension.
 */
public final class ResourceAvatar implements IAvatar
{
	static final long serialVersionUID = 1L;

	private static final List<String> EXTENSIONS = Arrays.asList("obj", "fbx", "dae", "3ds", "gltf", "glb");

	private final String d_fileName;

	public ResourceAvatar(String fileName)
	{
		d_fileName = fileName;
	}

	/** The model files in dir with a known 3D model extension; none when dir is missing. */
	public static Collection<? extends IAvatar> getValidAvatars(File dir)
	{
		List<ResourceAvatar> ans = new ArrayList<>();
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return ans;
		Arrays.sort(files);
		for (File f : files)
		{
			String n = f.getName();
			int dot = n.lastIndexOf('.');
			if (f.isFile() && dot > 0 && EXTENSIONS.contains(n.substring(dot + 1).toLowerCase(Locale.ROOT)))
				ans.add(new ResourceAvatar(n));
		}
		return ans;
	}

	@Override
	public String getName()
	{
		int dot = d_fileName.lastIndexOf('.');
		return dot > 0 ? d_fileName.substring(0, dot) : d_fileName;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ResourceAvatar && d_fileName.equals(((ResourceAvatar) o).d_fileName);
	}

	@Override
	public int hashCode()
	{
		return d_fileName.hashCode();
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
