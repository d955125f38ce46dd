// Replacement for the simulator's data model type VehicleBody: written from its callers.
package inferno.sim;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.vecmath.Point3d;

/**
 * The body of an occupant in a vehicle (wheelchair, bed): its outline in local coordinates, height,
 * animation and avatar. Equal by content.
 */
public class VehicleBody
{
	public enum AnimType
	{
		BED, WHEELCHAIR, NORMAL
	}

	public AnimType animType = AnimType.NORMAL;
	public boolean allowLateral;
	public String avatar;
	public Point3d occAvatarOffset = new Point3d(), origin = new Point3d();
	public double height;
	public Point3d[] innerPoints = new Point3d[0];
	public final List<Point3d> attachedAgentsPositions = new ArrayList<>();

	public Point3d[] getStaticInnerPoints()
	{
		return innerPoints;
	}

	public List<Point3d> getStaticAttachedAgentsPositions()
	{
		return attachedAgentsPositions;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof VehicleBody))
			return false;
		VehicleBody b = (VehicleBody) o;
		return animType == b.animType && allowLateral == b.allowLateral && Objects.equals(avatar, b.avatar) && occAvatarOffset.equals(b.occAvatarOffset)
				&& origin.equals(b.origin) && height == b.height && Arrays.equals(innerPoints, b.innerPoints)
				&& attachedAgentsPositions.equals(b.attachedAgentsPositions);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(animType, avatar, height, Arrays.hashCode(innerPoints));
	}
}
