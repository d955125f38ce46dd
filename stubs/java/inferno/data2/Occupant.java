// Replacement for the simulator's data model type Occupant: written from its callers.
package inferno.data2;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import inferno.data2.value.IFunction1d;
import inferno.sim.BehaviorSim;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim.CompRestrictions;

import thunderheadeng.util.IPropertySet.Prop;

/**
 * One simulated person: its profile and behaviour, and the values drawn for it (SI units).
 */
public class Occupant
{
	/** Speed factors and speed-density functions of a sloped terrain, up and down. */
	public static class SlopeSpeeds
	{
		public IFunction1d upSpeed, upFundamental, downSpeed, downFundamental;
	}

	/** Longest wait for an elevator, s. */
	public static class ElevatorWaitTime
	{
		public double maxWaitTime;
	}

	public OccProfileSim parentProfile;
	public BehaviorSim behavior;
	/** A PolygonShape, or null for a cylinder. */
	public Object bodyShape;
	public IFunction1d fundamental;
	public final SlopeSpeeds stairSpeed = new SlopeSpeeds(), rampSpeed = new SlopeSpeeds();
	public String name, avatar;
	public int id;
	public Point3d loc;
	public Vector3d orient;
	public float maxVel, height, reacTime, minSqueezeFactor = 1, persistTime, collisionResponseTime, comfortDist, slowFactor, boundaryLayer;
	public double occupantRadius, geometryRadius, accelFactor, priority, localQueueTimeFactor, localTravelTimeFactor, tailTimeFactor,
			currDoorFactor, distTravelledFactor;
	public Color3b visColor;
	public long rseed, orientSeed;
	public boolean reqAssistedBy, requiresAssistance, obeyOnewayDoors, walkOnMovingTerrain, outputTimeHistory;
	public CompRestrictions compRestrictions;
	public final ElevatorWaitTime elevatorWaitTime = new ElevatorWaitTime();
	/** The seed each property's value was drawn with; rseed for the others. */
	public final Map<Prop<?>, Long> seeds = new HashMap<>();

	public long getSeed(Prop<?> prop)
	{
		return seeds.getOrDefault(prop, rseed);
	}
}
