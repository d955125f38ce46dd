// Replacement for the simulator's data model type ElevatorLevel: written from its callers.
package inferno.data2;

/**
 * A level an elevator serves: where occupants are picked up, and its times.
 */
public class ElevatorLevel
{
	public ANode pickupNode;
	public double tFirstAvailable, openTime, closeTime, pickupTime, dischargeTime;
	public int levelId;
	public boolean enabled = true;

	public boolean isEnabled()
	{
		return enabled;
	}

	public double getPickupTime()
	{
		return pickupTime;
	}

	public double getDischargeTime()
	{
		return dischargeTime;
	}
}
