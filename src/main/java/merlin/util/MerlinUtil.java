package merlin.util;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import merlin.data.Composite;

/**
 * Small helpers of the program.
 */
public class MerlinUtil
{
	private static final Random s_random = new Random();

	public static Color newRandomOccColor()
	{
		return newRandomOccColor(s_random);
	}

	/** A bright, saturated random colour for occupants; the same Random state gives the same colour. */
	public static Color newRandomOccColor(Random r)
	{
		return Color.getHSBColor(r.nextFloat(), 0.6f + 0.4f * r.nextFloat(), 0.7f + 0.3f * r.nextFloat());
	}

	/** The elements of the given type, in order, those inside composites included. */
	public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type)
	{
		List<T> ans = new ArrayList<>();
		for (Object o : objs)
		{
			if (type.isInstance(o))
				ans.add(type.cast(o));
			if (o instanceof Composite)
				ans.addAll(((Composite<?>) o).flatten(type));
		}
		return ans;
	}

	/** Folder of the occupant 3D models: "avatars" in the working folder. */
	public static File getOccAvatarDir()
	{
		return new File(System.getProperty("user.dir"), "avatars");
	}
}
