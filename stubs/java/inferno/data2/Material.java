// Replacement for the simulator's data model type Material: written from its callers.
package inferno.data2;

import java.util.Objects;

/**
 * A display material: an image and the world size one copy of it covers. Equal by content.
 */
public class Material
{
	public final String imageName;
	public final double worldWidth, worldHeight;

	public Material(String imageName, double worldWidth, double worldHeight)
	{
		this.imageName = imageName;
		this.worldWidth = worldWidth;
		this.worldHeight = worldHeight;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Material && Objects.equals(imageName, ((Material) o).imageName) && worldWidth == ((Material) o).worldWidth
				&& worldHeight == ((Material) o).worldHeight;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(imageName, worldWidth, worldHeight);
	}
}
