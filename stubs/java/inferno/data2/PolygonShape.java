// Replacement for the simulator's data model type PolygonShape: written from its callers.
package inferno.data2;

import inferno.sim.VehicleBody;

/**
 * An occupant body given by a vehicle's polygon.
 */
public class PolygonShape
{
	public final VehicleBody vehicleBody;

	public PolygonShape(VehicleBody vehicleBody)
	{
		this.vehicleBody = vehicleBody;
	}

	public VehicleBody getVehicleBody()
	{
		return vehicleBody;
	}
}
