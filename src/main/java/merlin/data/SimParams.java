package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**simulation parameters, really variables set via the simulation parameters
 * dialog.
 *
 */

public class SimParams implements Serializable {
    /**
     * Fixed so previously saved streams still deserialize; changing it makes them unreadable.
     */
    static final long serialVersionUID = 8116442157363966490L;
    
    /** simulate until time >= simTimeMax (default=3600s). */
    public boolean runTimeMaxFlag = true; 
    
    /** simulate until time >= simTimeMax (default=3600s). */
    public UnitDouble runTimeMax = new UnitDouble(3600, SI.SECOND); 
    /** a flag saying if the 3D Environemt should render */
    public boolean showVis = false;
    
    /** a flag saying if triangle edges should not be longer than maxEdge length */
    public boolean maxEdgeLengthFlag = false;
    
    /** the maximum edge length allowed by the mesh algorithms if maxEdgeLengthFlag is true */
    public UnitDouble maxEdgeLength = new UnitDouble(2.5, SI.METER);
    
    /** enforce triangle mesh constraint: min triangle angle (default=0: no restriction) */
    public double minAngle = 0;    
    
    /** The simulation time substr. Delta time per simulation timestep*/
    public UnitDouble dtSim = new UnitDouble(0.025, SI.SECOND); 

    /** the GUI and renderable update interval */
    public UnitDouble dtVis = new UnitDouble(0.25, SI.SECOND);
    
    /** the status/output update interval */
    public UnitDouble dtStatus = new UnitDouble(0.5, SI.SECOND);
    
    /** the CSV file update interval */
    public UnitDouble dtCSV = new UnitDouble(1.0, SI.SECOND);
    
    /** the Snapshot update interval */
    public UnitDouble dtSnapshot = new UnitDouble(120, SI.SECOND);
    
    /** the (reactive) steering update interval */
    public UnitDouble dtSteerUpdate = new UnitDouble(0.1, SI.SECOND);

    /** Enable/disable collision detection/response AKA PHYSICS */
    public boolean handleCollisions = true;
    
    /** Enable/disable reactive steering the agents. Helps model real world
     * (normal) behavior */
    public boolean reactiveSteering = true;
    
    /** true: use fundamental diagram, false: use profile speeds */
    public boolean useProfileFundamental = false;
    
    /** derating of steering based on density profile */
    public boolean useAdvancedProfileSpeeds = false;
    
	/** Minimum Travel Speed Fraction of Free-Flow Velocity. */
	public double minSFPEVelFrac = 0.15;
	
    /** Inertial component to agent dynamics */
	@Deprecated
    public boolean inertia = true;
    
    /** determines if agents make use of slides around corners on door queues */ 
    public boolean useDoorQueues = false;
    
    
    /** the Specific Flow Rate Max for exits. An agent cannot exceed this rate
     * traveling through an exit.
     * Specifc flow rate is the net movement rate of pedestrians through an 
     * exit, divided by the exit width.
     * 
     * See specificFlowSteering for the steering version of the parameter.
     * 1.32 Persons per meter per second. */
    public UnitDouble specificFlowrateMax = new UnitDouble(1.32, 
    		Unit.ONE.divide(SI.SECOND).divide(SI.METER));
    
    /** the Specific Flow Rate Steering Max for exits. An agent will not move
     * towards an exit that has a greater specific flow rate than this number.
     * See specificFlowrateMax.
     * 1.32 Persons per meter per second. */
    public UnitDouble specificFlowSteering = new UnitDouble(1.32, 
    		Unit.ONE.divide(SI.SECOND).divide(SI.METER));

    /** Allow the agent to slide along walls when moving into or out of rooms. */
    public boolean wallSlide = true;
    
    /** Enable/disable performance printouts. */
    public boolean printPerformance = false;
    
    /** the Density Limit Max */
    public UnitDouble densityMax = new UnitDouble(1.88, SIUS.unit(3));
    
    /** Steering measures distances from Door Nodes to Agents rather than
     * Door Nodes to Door Nodes. This is the tested starting distance when
     * the calculation starts to take place inside the loop.
     * */
    public UnitDouble doorBoundaryLayer = new UnitDouble(150, SI.MILLI(SI.METER));
    
    /** the minimum rate for a door based on width of itself
     * mostly used for conical flow 
     * scales multiples of doorWidth
     * must be > 0.
     */
    public double minFlowrateFactor = 0.1;
    
    /** controls whether density is applied dynamically at a door or it is suspended 
     *   during the evacuation timestep.
     *   */
    public boolean doorFlowDensityFlag = true; 
    
    /** the minimum density used to calculate density between goal nodes when doors 
     * are known. Not used. */
    @Deprecated
    public UnitDouble doorFlowDensityMin = new UnitDouble(1.9, SIUS.unit(3));
    /** the maximum density used to calculate density between goal nodes when doors 
     * are known. Not used. */
    @Deprecated
    public UnitDouble doorFlowDensityMax = new UnitDouble(3.0, SIUS.unit(3));
    
    /** alpha_max: default = 0.6. fraction of the smallest elevator dimension 
     * usable as maximum agent dimension in elevator */
    public double elevatorSizeFactor = 0.6;

    /** a handled value that may need to be changed or selected by the user
     * the density in the elevator creating queued flow. */
    public UnitDouble elevatorFillDensity = new UnitDouble(5.5, SIUS.unit(3));

    /** the maximum rate of change of the simulation between evac frames before it will error out */
    public UnitDouble maxTrimError = new UnitDouble(1, NonSI.INCH);

    /** the speed below which the low speed error is triggered */
    public UnitDouble lowSpeedThreshold = new UnitDouble(.25, SI.METER.divide(SI.SECOND));
    
    /** whether or not to output CSV files as one containing all occupants */
    public boolean occCSVFileAsOne = true;

    /** option to seek speed as you approach the MR at the specified rate */
    public boolean measurementRegionSeekSpeed = true;
    
    /** the relative error of the edge length, a [0,1] value*/
    public double edgeError = 0.1d;
    /** the relative error of the face triangles, a [0,1] positive value*/
    public double faceError = 0.1d;
    
    /** whether or not to output smoke-occupant data */
    public boolean smvDataEnable = false;
    
    /** file to output smoke-occupant coordinates to */
    public String smvDataFileName = null;
    
    /* Hypoxia limit */
    public UnitDouble hypoxiaLimit = new UnitDouble(19.5, NonSI.PERCENT);
    
    public boolean enableVehicleLateralMovementVis = false;
    
    public void reset(){
    	restoreFrom(new SimParams());
    }
    
	public void restoreFrom(SimParams value) {
		// Copies every public instance field by reflection, so a new public parameter is restored
		// with no change here. Values are assigned by reference, not deep-copied, null included.
		for (Field field : this.getClass().getFields()) {
			try {
				field.set(this, field.get(value));
			} catch (IllegalAccessException e) {
				// An inaccessible field is reported and skipped; the remaining fields are still
				// copied.
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj){
			return true;
		}
		if(!(obj instanceof SimParams)){
			return false;
		}
		SimParams that = (SimParams) obj;
		for (Field field : this.getClass().getFields()) {
			// Deprecated fields such as inertia and doorFlowDensityMin/Max do not affect equality,
			// though restoreFrom still copies them.
			if(field.getAnnotation(Deprecated.class) != null){
				continue;
			}
			try {
				if(!theUtil.equal(field.get(this), field.get(that))){
					return false;
				}
			} catch (IllegalAccessException e) {
				// An inaccessible field counts as equal; the comparison continues.
				e.printStackTrace();
			}
		}
		return true;
	}
	
    /**
     * Field initializers do not run during deserialization. Fields absent from an older stream
     * therefore arrive as 0, false or null. Each block restores a usable value for streams written
     * before the version that added the field.
     */
    private void readObject(ObjectInputStream ois)
    		throws IOException, ClassNotFoundException {
    	ois.defaultReadObject();
  
    	// Streams older than VER_0004 get a 0 s steering interval, not the 0.1 s default.
    	if(MerlinOIS.isPrior(ois,MerlinIO.Version.VER_0004))
    		dtSteerUpdate = new UnitDouble(0.0, SI.SECOND);
    	if(MerlinOIS.isPrior(ois,MerlinIO.Version.VER_0007))
    		maxTrimError=new UnitDouble(1, NonSI.INCH);
    	if(MerlinOIS.isPrior(ois,MerlinIO.Version.VER_0021))
    		elevatorSizeFactor=0.6;
    	if(MerlinOIS.isPrior(ois,MerlinIO.Version.VER_0022))
    		elevatorFillDensity = new UnitDouble(5.5, SIUS.unit(3));
    	// false is already the value a missing boolean gets; the assignment states it explicitly.
    	if(MerlinOIS.isPrior(ois,MerlinIO.Version.VER_0105)){
    		minSFPEVelFrac= 0.15;
    		useProfileFundamental = false;
    	}
    	if(MerlinOIS.isPrior(ois,MerlinIO.Version.VER_0120)){
    		minFlowrateFactor = 0.1;
    	}
    	// No version check here; a null value from any stream gets the 19.5 % default.
    	if(hypoxiaLimit==null){
    		hypoxiaLimit = new UnitDouble(19.5, NonSI.PERCENT);
    	}
    	// A stored 0.0 counts as missing, so a zero error never survives a load.
    	if(faceError == 0.0)faceError = 0.1;
    	if(edgeError == 0.0)edgeError = 0.1;
    }
}
