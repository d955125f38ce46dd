/*
 * Turns a simulator knowledge base (KB), run parameters and the editor model into one sectioned
 * text input file for the simulator. writeInputFile first assigns integer IDs to behaviors,
 * profiles, shapes, functions, distributions, materials, counters, assistance teams and component
 * restrictions, each in deterministic first-seen order, and only then prints sections. Most
 * sections are a bracketed header, lines keyed by an index, and a blank line. Later sections refer
 * to earlier objects through those IDs, so every get* map must be complete before any write* call
 * looks into it. All gathering and printing happens inside one data.beginRead/endRead pair.
 */
package merlin.actions;

import static inferno.sim.OccProfileSim.*;

import common.geom.Trig;
import common.io.FileUtil;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Camera.PTZSpec;
import inferno.data2.Counter;
import inferno.data2.DoorDir;
import inferno.data2.EdgeData;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.IIdentifiable;
import inferno.data2.Material;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.StairData;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.Tri.Terrain;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeCounterGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.ElevatorGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IWaitUntilSrc;
import inferno.data2.ai.IWaitUntilSrc.CycledWaitUntilSrc;
import inferno.data2.ai.IWaitUntilSrc.ListedWaitUntilSrc;
import inferno.data2.ai.IWaitUntilSrc.SimpleWaitUntilSrc;
import inferno.data2.ai.JoinOccGroupGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitForCounterGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.data2.value.IFunction1d;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.ElevatorControl;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim.CompRestrictions;
import inferno.sim.OccProfileSim.ConstProfileFunction;
import inferno.sim.OccProfileSim.FromLevelFundamental;
import inferno.sim.OccProfileSim.NullableProp;
import inferno.sim.OccProfileSim.Spacing;
import inferno.sim.OccProfileSim.UnitDoubleOccProp;
import inferno.sim.OccSource;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.VehicleBody.AnimType;
import inferno.util.BigDecimalOp;
import inferno.util.ComparePredicate;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.IGetJson;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.scripting.ScriptObj;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Menu operation that saves simulator input. Its public static writers can also be called directly
 * with a KB and Param that were built elsewhere, as the five-argument writeInputFile overload
 * does.
 */
public class WriteMesh extends AMerlinOp
{
	/**
	 * File format version numbers; in this class only CURR_VERSION reads them.
	 */
	public static final int VERSION_001 = 1;
	public static final int VERSION_002 = 2;
	public static final int VERSION_003 = 3;
	public static final int VERSION_004 = 4;
	public static final int VERSION_005 = 5;
	public static final int VERSION_006 = 6;
	public static final int VERSION_007 = 7;
	public static final int VERSION_008 = 8;

	/**
	 * Printed by writeVersion as the first section of every input file, so it is the number the
	 * written layout is labelled with.
	 */
	public static final int CURR_VERSION = VERSION_008;
	
	/**
	 * Menu hook that binds a shared WriteMesh instance to its localized menu text.
	 */
	public static final UIHook UI_HOOK = new UIHook( new WriteMesh(), Intl.intl( "Save Si&mulator Input...,-,Write simulator input" ) );
	
	/**
	 * writeOccs converts profile UnitDouble values into these units before comparing them with an
	 * occupant's raw fields. Those fields are therefore treated as metres, metres per second and
	 * seconds.
	 */
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit VEL_UNIT = SI.METER.divide( SI.SECOND );
	public static final Unit TIME_UNIT = SI.SECOND;
	
	// Marks a property which should not be written to the input file.
	private static final Object DO_NOT_WRITE = "DO_NOT_WRITE";
	
	// Any characters matching this pattern need to be escaped in goal output.
	private static final Pattern GOAL_ESCAPE = Pattern.compile( "([ ])|([\\;\\(\\)\\\"\\\\])" );

	// Any characters matching this pattern need to be escaped in giving display labels
	private static final Pattern NAME_ESCAPE = Pattern.compile( "[\\\"\\\\]" );

	/**
	 * Checks the model first and returns silently if the user cancels. It then asks for a .txt
	 * destination, builds the Param and the KB from the chosen location and the annotate
	 * preference, and writes the file. A null destination from the save dialog also ends the
	 * operation without writing anything.
	 */
	@Override
	public void run( MerlinApp app, final MerlinData data )
	{
		// Make sure the data is scanned to make sure integrity errors are caught while in the GUI.
		// The actual writing cannot have any errors occur, or those errors go to the console in a way
		// that causes trouble if run in batch mode.
		try
		{
			// Set the wait cursor on the app until this method returns.
			app.beginWaitCursor();
			// Throws CancelledException when the user declines to continue. The finally block
			// still clears the wait cursor on that path, so the cursor never stays stuck.
			RunInferno.quickCheckForErrors( app, data );
		}
		catch( CancelledException e )
		{
			return;
		}
		finally
		{
			// Clear the wait cursor 
			app.endWaitCursor();
		}
		
		// A null result means no destination was chosen; the next line stops before any file or
		// Param is built.
		final File fndest = guiUtil.getSaveFile( app, data, MerlinPrefs.OPEN_DIR_PREF, data.getNewFilename( ".txt" ), "txt", Intl.intl( "Inferno Mesh Files" ) );
		
		if( null == fndest ) return;

		// The root of the chosen filename and its parent directory are handed to mkInfernoParam,
		// which uses them to build the Param for this output.
		final String outFNRoot = InfernoUtil.rootFn( fndest.getName() );
		
		final Param param = InfernoUtil.mkInfernoParam( app, data, fndest.getParentFile(), outFNRoot, false );

		// Toggle if geometry is drawn.  Set from preferences.
		final ArrayList annList = new ArrayList<>();
		
		// The annotate preference and annList go into mkInfernoKB together with the Param. The
		// returned KBInfo carries both the KB and the component-to-node map that writeNodes needs.
		final InfernoUtil.KBInfo kbinfo =
				InfernoUtil.mkInfernoKB( data, param,
						app.getPrefs().getBoolean( MerlinPrefs.KEY_ANNOTATE ),
						annList );
				
		// The boolean result is ignored here because, on failure, the called overload has already
		// shown an error dialog.
		WriteMesh.writeInputFile( app, data, fndest, kbinfo, param );
	}

	/**
	 * Double.toString gives the shortest text that parses back to the same double, e.g. 0.1 prints
	 * as 0.1 and 1e-7 prints as 1.0E-7.
	 */
	private static String  df( double d ) { return Double.toString( d ); }
	/**
	 * Float fields are printed with float precision, e.g. 1.3f prints as 1.3 rather than the
	 * widened double 1.2999999523162842.
	 */
	private static String  ff( float f ) { return Float.toString( f ); }
	/**
	 * GUI wrapper around the five-argument overload, using the output file's directory and root
	 * name. An IOException becomes a stack trace plus an error dialog and a false return; true
	 * means the whole write completed.
	 */
	public static boolean writeInputFile( MerlinApp app, MerlinData data, File outfile, InfernoUtil.KBInfo kbinfo, Param param )
	{
		try
		{
			writeInputFile( data, outfile.getParentFile(), InfernoUtil.rootFn( outfile.getName() ), kbinfo, param );			
		}
		catch( IOException e )
		{
			e.printStackTrace();
			app.error( Intl.intl( "File Error" ), String.format( Intl.intl( "Could not write file: %s" ), outfile.getAbsolutePath() ) );
			return false;
		}
		return true;
	}

	/**
	 * Writes the simulator input file and its meta files.
	 * 
	 * Parameter outInpDir is the output directory for the .txt file, and outInpFn is the base filename
	 * for the input file (without the .txt extension).
	 * 
	 * @throws IOException
	 */
	public static void writeInputFile( MerlinData data, File outInpDir, String outInpFn, InfernoUtil.KBInfo kbinfo, Param param ) throws IOException
	{
		// Views and geometry files are written before the input file is opened. writeParam later
		// names imported_geom and views only if those files exist, so this call must come first.
		createMetaFiles( data, param );
		
		// Opens the .txt file as UTF-8 at the path that FileUtil.getInputFn builds from the
		// directory and root. The outer finally closes it even if a section throws.
		final PrintWriter writer = IOUtil.newPrintWriterUTF8( FileUtil.getInputFn( outInpDir, outInpFn ).getAbsolutePath() ); // opens file
		try
		{
			// Brackets all ID gathering and printing in one beginRead/endRead pair; the inner
			// finally releases it before the writer is closed.
			data.beginRead();
			try
			{
				// Gather the data items that need to be written before anything gets
				// printed, then print them in order.  Many of the maps are reused to allow
				// cleaner code like writeBehaviors().
				
				Map<BehaviorSim, Integer> behaviorIDs = getBehaviors( kbinfo.kb );
				// Needs the behavior map because profiles that are targets of ChangeProfile goals
				// can only be found by walking behaviors.
				Map<OccProfileSim, Integer> profIDs = getProfiles( kbinfo.kb, behaviorIDs );
				Map<VehicleBody, Integer> shapeIDs = getShapes( kbinfo.kb ); 	
				// Scans the profile and behavior key sets, so it must run after both maps above
				// exist.
				Map<IFunction1d, Integer> functionIDs =
						getFunctions( kbinfo.kb, profIDs.keySet(), behaviorIDs.keySet() );
				// Takes the full ID maps, not just key sets, because the profile and behavior urns
				// of sources and change goals are rewritten into urns of these integer IDs.
				Map<IDistributedVal<?>, Integer> distIDs =
						getDistributions( kbinfo.kb, profIDs, behaviorIDs ); 
				Map<Material, Integer> matIDs = getMatMap( kbinfo.kb ); 
				// Counter IDs come only from goals of the behaviors already numbered, so
				// getBehaviors must have gathered referenced behaviors first.
				Map<Counter, Integer> counterIDs =
						getCounters( kbinfo.kb, behaviorIDs.keySet() );
				Map<AssistedEvacTeam, Integer> teamIDs = getAETeams( kbinfo.kb );
				
				Map<CompRestrictions, Integer> restrictionIDs =
						getCompRestrictions( kbinfo.kb );
				// Printing starts here, after every ID map is complete. From this point the maps
				// are only read.
				writeVersion( writer ); // prints version, writes \n		
				writeParam( writer, param ); 	  // prints parameters
				writeMaterials( writer, kbinfo.kb, matIDs );
				
				writeFloors( writer, data );
				
				// Node IDs are positions in kb.getNodes(). Every later section that names a room,
				// door, stair, elevator stop or restricted component uses them.
				Map<ANode, Integer> nodeIDs = writeNodes( writer, kbinfo ); // prints node and node display info, writes \n
				// Vertex IDs are needed by both writeEdges and writeMesh, so they are printed
				// before either.
				Map<Vertex, Integer> vertID = writeVerts( writer, kbinfo.kb ); // prints verts, writes \n
				writeStairs( writer, kbinfo.kb, nodeIDs );
				// Door wait times are written as distribution IDs, which getDistributions already
				// assigned even though [distributions] is printed much later.
				writeDoors( writer, kbinfo.kb, nodeIDs, distIDs );
				writeEdges( writer, kbinfo.kb, nodeIDs, vertID );
				writeMesh( writer, kbinfo.kb, nodeIDs, vertID );
				writeCameras( writer, kbinfo.kb );
				writeBlockages( writer, kbinfo.kb, matIDs );
				
				writeElevators( writer, kbinfo.kb, nodeIDs );
				
				writeEvents( writer, kbinfo.kb, nodeIDs );
				writeJson( writer, data, kbinfo.kb );
				writeShapes( writer, kbinfo.kb, shapeIDs );
				
				// AssistedEvacTeam before behaviors, which reference the teams.
				writeAssistedEvacTeams( writer, teamIDs );
				
				// Behavior scripts print counter, team, shape, function, restriction and
				// distribution IDs, but only the IDs need to exist now. The function,
				// distribution, restriction and counter sections follow later.
				writeBehaviors( writer, kbinfo.kb, behaviorIDs, profIDs,
						nodeIDs, distIDs, counterIDs, shapeIDs, teamIDs, functionIDs, restrictionIDs );			
				writeTags( writer, kbinfo.kb );
				
				// Profiles are written from the key set in ID order, so each line index equals the
				// profile's ID.
				writeProfiles( writer, kbinfo.kb, profIDs.keySet(), shapeIDs,
						functionIDs, distIDs, restrictionIDs );
				
				writeFunctions( writer, functionIDs.keySet() );
				writeDistributions( writer, distIDs.keySet() );
				
				writeCompRestrictions( writer, restrictionIDs, nodeIDs );
				
				// Occupant lines refer to profile, behavior, shape, function and restriction IDs;
				// restriction IDs come from the map built before printing.
				writeOccs( writer, kbinfo.kb, profIDs, behaviorIDs,
						functionIDs, shapeIDs, restrictionIDs );
				
				// Sources write profile and behavior urns as distribution IDs, which
				// getDistributions registered by rebuilding the same index urns.
				writeOccSources( writer, kbinfo.kb, profIDs, behaviorIDs, functionIDs, nodeIDs, distIDs );
				writeOccGroups( writer, kbinfo.kb, profIDs, behaviorIDs, distIDs );
				writeCounters( writer, counterIDs );
			}
			finally
			{
				// Released before the writer is closed, so the model is not held while the file
				// handle is released.
				data.endRead();
			}

		}
		finally {
			if( null != writer )
				writer.close();
		}
	}
	
	/**
	 * Writes the views file at param.views and the visual geometry at param.imported_geom. An
	 * IOException from the views write propagates to the caller. A geometry failure is only logged
	 * to stderr and writing continues; writeParam then leaves imported_geom out if no file was
	 * produced.
	 */
	public static void createMetaFiles( MerlinData data, Param param ) throws IOException
	{
		final File geomfile = new File( param.imported_geom );
		WriteViews.writeInputFile( data, new File (param.views).getAbsolutePath() ); // write views
		
		// Create geom file
		try
		{
			WriteVis.writeVis( data, geomfile, false );
		}
		catch( IOException e )
		{
			System.err.println( "[WriteMesh] Could not create geom file:" );
			e.printStackTrace();
		}
	}

	/**
	 * Assigns counter IDs 0, 1, 2 and so on in first-use order across the goals of the given
	 * behaviors. ChangeCounterGoal and WaitForCounterGoal are the goals scanned. The map is
	 * identity-based, so two distinct counter objects get separate IDs even if they look alike.
	 */
	private static Map<Counter, Integer> getCounters( KB kb, Collection<BehaviorSim> behaviors )
	{
		// Maps counters to index
		final LinkedIdentityHashMap<Counter, Integer> CMap = new LinkedIdentityHashMap<Counter, Integer>();
		
		// <<Consumer>> that adds a counter to the map if not already present.
		Consumer<Counter> addCounterIfNecessary = new Consumer<Counter>() 
		{

			@Override
			public void accept( Counter t ) {
				
				// size() before insertion is the next free ID, and putIfAbsent leaves an existing
				// ID alone. For example, counters A, B, A give A=0 and B=1.
				CMap.putIfAbsent( t, CMap.size() );
				
			}
		};
		
		// Finds all ChangeCounterGoal and WaitForCounterGoal's goals,
		// and adds to CMap if necessary.
		for ( BehaviorSim b : behaviors )
		{
			// The behaviors passed in already include referenced behaviors, since getBehaviors
			// added them to the same collection.
			for ( IGoal ig : b )
			{
				if ( ig instanceof ChangeCounterGoal )
				{
					ChangeCounterGoal cg = ( ChangeCounterGoal ) ig;
					addCounterIfNecessary.accept( cg.counter );
				}
				else if ( ig instanceof WaitForCounterGoal )
				{
					WaitForCounterGoal wg = ( WaitForCounterGoal ) ig;
					addCounterIfNecessary.accept( wg.counter );
				}
			}
		}
		
		return CMap;
		
	}

	/**
	 * Profile IDs in order: occupants' parent profiles, then every profile of every source, then
	 * ChangeProfile targets found in the numbered behaviors. A repeated profile keeps its first
	 * ID. LinkedHashMap uses equals, so equal profiles share one ID.
	 */
	private static Map<OccProfileSim, Integer> getProfiles( KB kb, Map<BehaviorSim, Integer> behaviorIDs )
	{
		// Order needs to be deterministic, so a linked hash map is used.
		Map<OccProfileSim, Integer> profiles = new LinkedHashMap<OccProfileSim, Integer>();
		for( Occupant occ : kb.getOccs() )
		{
			// Direct occupants come first, so their parent profiles get the lowest IDs.
			profiles.putIfAbsent( occ.parentProfile, profiles.size() );
		}
		for( OccSource src : kb.getOccSources() )
		{
			for( OccProfileSim prof : src.getAllProfiles() )
			{
				profiles.putIfAbsent( prof, profiles.size() );
			}
		}

		// Profiles that are in "ChangeProfile" goals do not appear in OccSources, so we must manually add them
		for( BehaviorSim beh : behaviorIDs.keySet() )
		{
			for ( IGoal goal : beh.goals )
			{
				if( goal instanceof ChangeProfileGoal )
				{
					// ChangeProfile targets come last; a profile already seen on an occupant or
					// source keeps its earlier ID.
					for( OccProfileSim prof : ((ChangeProfileGoal) goal).getAllTargetProfiles() )
					{
						profiles.putIfAbsent( prof, profiles.size() );
					}
				}
			}
		}

		
		return profiles;
	}

	/**
	 * Numbers behaviors: first those attached directly to occupants and then to sources, then the
	 * ones they reference, which getReferencedBehaviors adds to toAdd. For example, occupant
	 * behavior A that references C, plus source behavior B, gives A=0, B=1 and C=2.
	 */
	private static Map<BehaviorSim, Integer> getBehaviors( KB kb )
	{
		// Order needs to be deterministic, so a linked hash map is used.
		Map<BehaviorSim, Integer> behaviors = new LinkedHashMap<BehaviorSim, Integer>();
		Set<BehaviorSim> directBehaviors = new LinkedHashSet<BehaviorSim>();
		kb.getOccs().forEach( occ -> directBehaviors.add( occ.behavior ) );
		kb.getOccSources().forEach( occSrc -> directBehaviors.addAll( occSrc.getBehaviors() ) );
		
		// toAdd starts as a copy, so directBehaviors can be iterated while getReferencedBehaviors grows toAdd.
		Set<BehaviorSim> toAdd = new LinkedHashSet<BehaviorSim>( directBehaviors );

		// Searches through the behaviors for occs and occ sources, including all referenced behaviors.
		// Referenced behaviors that aren't directly associated with an occ or occSource are appended
		// to the bottom of the list.
		directBehaviors.forEach( beh -> beh.getReferencedBehaviors( toAdd ) );
		
		// The value stored is the map size at insertion time, so IDs are dense and match the
		// iteration order of toAdd.
		toAdd.forEach( beh -> behaviors.putIfAbsent( beh, behaviors.size() ) );
		
		return behaviors;		
	}

	/**
	 * Shape IDs: polygon body shapes of occupants first, then vehicle bodies set on source
	 * profiles. Occupants with any other body shape contribute nothing, and profiles without a
	 * body are skipped. writeOccs relies on every polygon occupant's body having an ID here.
	 */
	private static Map<VehicleBody, Integer> getShapes( KB kb )
	{
		// Order needs to be deterministic, so a linked hash map is used.
		Map<VehicleBody, Integer> shapes = new LinkedHashMap<VehicleBody, Integer>();
		for( Occupant occ : kb.getOccs() )
		{
			if( occ.bodyShape instanceof PolygonShape )
			{
				final VehicleBody shape = (( PolygonShape )occ.bodyShape).vehicleBody;
				
				shapes.putIfAbsent( shape, shapes.size() );
			}
		}
		
		for( OccSource src : kb.getOccSources() )
		{
			for( OccProfileSim prof : src.getProfiles() )
			{
				final VehicleBody shape = prof.getProperty( OccProfileSim.PROP_VEHICLE_BODY );
				
				if( null != shape )
				{
					shapes.putIfAbsent( shape, shapes.size() );
				}
			}
		}
		
		return shapes;
	}  

	/**
	 * Collects every IFunction1d that occupants, sources, profiles and set_prop goals will refer
	 * to, and numbers them in first-seen order. Equal functions collapse to one ID because
	 * LinkedHashMap compares keys with equals.
	 */
	private static Map<IFunction1d, Integer> getFunctions(
			KB kb, Collection<OccProfileSim> profiles, Collection<BehaviorSim> behaviors )
	{
		final LinkedHashMap<IFunction1d, Integer> fmap = new LinkedHashMap<IFunction1d, Integer>();
		
		// Same size-as-next-ID idiom as for counters: the first function seen gets 0, and a repeat
		// keeps its ID.
		final Consumer<IFunction1d> putIfNecessary = (fn) -> fmap.putIfAbsent( fn, fmap.size() ); 

		for( Occupant occ : kb.getOccs() )
		{
			putIfNecessary.accept( occ.fundamental );
			putIfNecessary.accept( occ.stairSpeed.upSpeed );
			putIfNecessary.accept( occ.stairSpeed.upFundamental );
			putIfNecessary.accept( occ.stairSpeed.downSpeed );
			putIfNecessary.accept( occ.stairSpeed.downFundamental );
			putIfNecessary.accept( occ.rampSpeed.upSpeed );
			putIfNecessary.accept( occ.rampSpeed.upFundamental );
			putIfNecessary.accept( occ.rampSpeed.downSpeed );
			putIfNecessary.accept( occ.rampSpeed.downFundamental );
		}
		
		for( OccSource src : kb.getOccSources() )
		{
			// Each source's flowrate function gets an ID here, and writeOccSources looks it up by
			// the same object.
			putIfNecessary.accept( src.getFlowrate() );
		}
		
		// Occ profiles used by the sources
		for( OccProfileSim prof : profiles )
		{
			// These will have the same value as the occs created from them above,
			// however they may be different objects.
			// It would be slightly better to check whether the object has been referenced...
			// but then again for simplicities sake we just blindly add these ones too.
			putIfNecessary.accept( prof.getProperty(OccProfileSim.PROP_FUNDAMENTAL) );
			putIfNecessary.accept( prof.getProperty(OccProfileSim.PROP_STAIR_SPEED_UP) );
			// The fundamental properties store a function of the profile. apply(prof) yields the
			// IFunction1d it resolves to, which is the same resolution writeOccs uses when
			// comparing occupants with their profile.
			putIfNecessary.accept( prof.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP).apply(prof) );
			putIfNecessary.accept( prof.getProperty(OccProfileSim.PROP_STAIR_SPEED_DOWN) );
			putIfNecessary.accept( prof.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN).apply(prof) );
			putIfNecessary.accept( prof.getProperty(OccProfileSim.PROP_RAMP_SPEED_UP) );
			putIfNecessary.accept( prof.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP).apply(prof) );
			putIfNecessary.accept( prof.getProperty(OccProfileSim.PROP_RAMP_SPEED_DOWN) );
			putIfNecessary.accept( prof.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN).apply(prof) );
		}
		
		// Search behaviors for functions (in "SetProp" goals)
		for( BehaviorSim beh : behaviors )
		{
			for( IGoal goal : beh )
			{
				if( goal instanceof SetOccPropGoal )
				{
					SetOccPropGoal sgoal = (SetOccPropGoal)goal;
					if( sgoal.value instanceof IFunction1d )
					{
						// Only SetOccPropGoal values that are themselves functions are added;
						// other values are handled by getDistributions or written directly.
						putIfNecessary.accept( (IFunction1d)sgoal.value );
					}
				}
			}
		}

		return fmap;
	}

	/**
	 * Builds one ID space shared by curves and urns. In order it holds profile property
	 * distributions, wait times from goals and goal property values, group sizes, door wait times,
	 * and index urns built from sources and change goals. writeDistributions prints them in this
	 * order, and all other sections refer to them by these IDs.
	 */
	private static Map<IDistributedVal<?>, Integer> getDistributions(
			KB kb, Map<OccProfileSim, Integer> profiles, Map<BehaviorSim, Integer> behaviors )
	{
		final Map<IDistributedVal<?>, Integer> distMap = new LinkedHashMap<IDistributedVal<?>, Integer>();

		// Walks every known profile property rather than only defined ones; getProfileProp filters
		// them.
		final Map<?, ? extends Prop<?>> PROPS = OccProfileSim.PROP_TYPES_MAP;
	
		// Scan all properties of all Occupant Profiles for Distribution objects.
		for( OccProfileSim prof : profiles.keySet() )
		{
			for ( Prop<?> pr : PROPS.values() )
			{
				// Skips undefined and default-valued properties, the same filter
				// convertOccProfileToJson uses, so every distribution a profile line references
				// has an ID.
				Object obj = getProfileProp( prof, pr );
				
				if ( obj instanceof IDistributedVal<?> )
				{
					final IDistributedVal<?> dist = (IDistributedVal<?>) obj;
					
					distMap.putIfAbsent( dist, distMap.size() );
				}
			}
		}
		
		// Find WaitGoal and WaitUntilGoal in KB goals,
		// which may contain direct references to distributions instead of those found in profiles
		for( BehaviorSim beh : behaviors.keySet() )
		{
			for( IGoal goal : beh )
			{
				if( goal instanceof WaitGoal )
				{
					// Wait goal durations can be distributions that no profile holds, so they are
					// registered directly.
					distMap.putIfAbsent( ((WaitGoal)goal).time, distMap.size() );
				}
				else if ( goal instanceof WaitUntilGoal )
				{
					WaitUntilGoal wug = ( WaitUntilGoal ) goal;
					if ( wug.waitSrc instanceof SimpleWaitUntilSrc )
					{
						SimpleWaitUntilSrc swu = ( SimpleWaitUntilSrc ) wug.waitSrc;
						distMap.putIfAbsent( swu.d_waitTime, distMap.size() );
					}
					else if ( wug.waitSrc instanceof CycledWaitUntilSrc )
					{
						CycledWaitUntilSrc cwu = ( CycledWaitUntilSrc ) wug.waitSrc;
						// A cycled wait contributes two IDs, initial time then interval, in the
						// same order writeBehaviors prints them.
						distMap.putIfAbsent( cwu.d_initialTime, distMap.size() );
						distMap.putIfAbsent( cwu.d_intervalTime, distMap.size() );
					}
					else if ( wug.waitSrc instanceof ListedWaitUntilSrc )
					{
						ListedWaitUntilSrc lwu = ( ListedWaitUntilSrc ) wug.waitSrc;
						for ( ICurve curve : lwu.d_goTimes )
						{
							// A listed wait contributes one ID per go-time curve, in list order.
							distMap.putIfAbsent( curve, distMap.size() );
						}
					}
				}
				else if ( goal instanceof SetOccPropGoal)
				{
					SetOccPropGoal propGoal = (SetOccPropGoal) goal;
					if ( propGoal.value instanceof IDistributedVal<?> )
					{
						distMap.putIfAbsent( (IDistributedVal<?>) propGoal.value, distMap.size() );
					}
				}
			}
		}
		
		
		for( OccGroupType ogt : kb.getOccupantGroupTypes() )
		{
			// The minimum size is registered only when smaller groups are allowed, matching
			// writeOccGroups, which writes it only in that case.
			if (ogt.allowSmallerGroups)
				distMap.putIfAbsent( ogt.minNumberOfMembers, distMap.size() );
			
			distMap.putIfAbsent( ogt.prefNumberOfMembers, distMap.size() );			
			if (ogt.profileMap != null)
			{

				for( OccProfileSim profMap : ogt.profileMap.keySet() )
				{
					// Per-profile entries register their preferred size always and their minimum
					// size only when that entry allows smaller groups.
					distMap.putIfAbsent( ogt.profileMap.get(profMap).prefNumberOfMembers, distMap.size() );			
					if(ogt.profileMap.get(profMap).allowSmallerGroups)
						distMap.putIfAbsent( ogt.profileMap.get(profMap).minNumberOfMembers, distMap.size() );			

				}
				
			}			
		}
		// Door waits are registered here so writeDoors can print their IDs.
		for( ANode node : kb.getDoorNodes() )
		{
			// A constant wait time of (nearly) zero is treated the same as no wait time.
			IDistributedVal<?> waitTime = node.doorQueue.getWaitTime();
			
			// Skips null waits and constant waits within 1e-6 of zero. For example, a constant
			// wait of 0.0000005 gets no ID, while a log-normal wait always gets one.
			if ( waitTime != null && (!(waitTime instanceof ConstantCurve)
					|| !theUtil.eq0( ((ConstantCurve)waitTime).getValue().getValueNoUnit(), 1e-6 ) ) )
			{
				distMap.putIfAbsent( waitTime, distMap.size() );
			}
		}		

		// Search for distributions in Occ Sources
		for ( OccSource os : kb.getOccSources() )
		{
			// Profiles
			IUrn<OccProfileSim> pUrn = os.getProfileUrn();
			// Converts the source's profile urn into an urn over profile IDs and stores that new
			// urn as a key. writeOccSources and writeBehaviors later call toIndexUrn again and
			// look up the fresh urn, so they depend on two such urns being equal map keys.
			distMap.putIfAbsent( toIndexUrn( pUrn, profiles::get ), distMap.size() );

			// Behaviors
			IUrn<BehaviorSim> bUrn = os.getBehaviorUrn();
			distMap.putIfAbsent( toIndexUrn( bUrn, behaviors::get ), distMap.size() );

			// Groups
			IUrn<OccGroupType> gUrn = os.getGroupUrn();
			if ( gUrn != null )
			{
				// Group urns are indexed with OccGroupType.getID rather than a map from this
				// class, the same IDs that join_group_type commands use.
				distMap.putIfAbsent( toIndexUrn( gUrn, OccGroupType::getID ), distMap.size() );
			}
		}
		
		// Change behavior and change profile goal
		for( BehaviorSim beh : behaviors.keySet() )
		{
			for( IGoal goal : beh.goals )
			{
				if( goal instanceof ChangeBehaviorGoal )
				{
					ChangeBehaviorGoal cbGoal = ( ChangeBehaviorGoal ) goal;
					
					IUrn<BehaviorSim> bUrn = cbGoal.getBehaviorUrn();
					// Change-behavior goals carry their own behavior urn, which is indexed the
					// same way as source urns so that writeBehaviors can find its ID.
					distMap.putIfAbsent( toIndexUrn( bUrn, behaviors::get ), distMap.size() );
				}
				else if ( goal instanceof ChangeProfileGoal )
				{
					ChangeProfileGoal cpGoal = ( ChangeProfileGoal ) goal;
					IUrn<OccProfileSim> pUrn = cpGoal.getProfileUrn();
					distMap.putIfAbsent( toIndexUrn( pUrn, profiles::get ), distMap.size() );
				}
			}
		}		
		return distMap;
	}
	
	// Returns the value or DO_NOT_WRITE if the property should not be written to file.
	private static Object getProfileProp( OccProfileSim prof, Prop<?> prop )
	{
		// Undefined properties are skipped first. A value equal to prop.defVal, including both
		// being null, is skipped too, so a profile that explicitly sets a property to its default
		// writes nothing for it.
		boolean containsProp = prof.isDefined(prop);

		if ( !containsProp )
			return DO_NOT_WRITE;
		
		// Default values are not written out.
		Object profilePropVal = prof.getProperty( prop );
		if ( Objects.equals( profilePropVal, prop.defVal ) )
			return DO_NOT_WRITE;
		
		return profilePropVal;
	}
	
	/**
	 * Prints [version], then CURR_VERSION, which is 8, then a blank line.
	 */
	public static void writeVersion( PrintWriter out )
	{
		out.println( "[version]" );
		out.println( WriteMesh.CURR_VERSION );
		out.println();
	}

	/**
	 * Prints [param] as name/value lines in fixed groups separated by blank lines. The pad width
	 * left-justifies each name in a column of that many characters. imported_geom and views appear
	 * only if their files exist, and the four smv lines only when smvDataEnable is set.
	 */
	public static void writeParam( PrintWriter out, final Param param )
	{
		out.println( "[param]" );

		writeParam( out, param, 8, "show_vis" );
		out.println();
		writeParam( out, param, 12, "dt_init" );        
		writeParam( out, param, 12, "max_time" );       
		writeParam( out, param, 12, "dt_csv_data" );    
		writeParam( out, param, 12, "dt_vis" );         
		writeParam( out, param, 12, "dt_wall_meta" );   
		writeParam( out, param, 12, "dt_snapshot" );    
		out.println();
		writeParam( out, param, 17, "reactive_steering" );
		writeParam( out, param, 17, "inertia" );
		writeParam( out, param, 17, "handle_collisions" );
		writeParam( out, param, 17, "vel_from_density" );
		writeParam( out, param, 17, "density_max" );
		out.println();
		writeParam( out, param, 17, "specific_flowrate_max" );
		writeParam( out, param, 27, "door_flow_from_density" );
		writeParam( out, param, 27, "door_flow_density_min" );
		writeParam( out, param, 27, "door_flow_density_max" );
		writeParam( out, param, 27, "boundary_layer" );
		writeParam( out, param, 27, "low_speed_threshold" );
		writeParam( out, param, 27, "max_trim_error" );
		writeParam( out, param, 27, "min_flowrate_factor" );
		writeParam( out, param, 27, "occ_csv_file_as_one" );
		writeParam( out, param, 27, "measurement_region_seekspeed" );
		// The trailing true marks a path parameter, for which only the text after the last
		// backslash is written.
		writeParam( out, param, 27, "out_occ_time_history", true );
		writeParam( out, param, 27, "out_geom_time_history", true );
		writeParam( out, param, 27, "out_room_usage", true );
		writeParam( out, param, 27, "out_door_usage", true );
		writeParam( out, param, 27, "out_summary", true );
		writeParam( out, param, 27, "out_performance", true );
		writeParam( out, param, 27, "out_snapshot_base", true );
		writeParam( out, param, 27, "out_results", true );
		
		final File imported_geom_file = new File( param.imported_geom );		
		final File views_file = new File( param.views );

		// These checks need createMetaFiles to have run first; a missing file drops the line
		// entirely.
		if( imported_geom_file.exists()) writeParam( out, param, 27, "imported_geom", true );
		if( views_file.exists()) writeParam( out, param, 27, "views", true );

		if (param.smvDataEnable)
		{
			out.println();
			writeParam( out, param, 19, "smvDataEnable");
			writeParam( out, param, 19, "smvDataFilePath");
			writeParam( out, param, 19, "smvDataLastModified");
			writeParam( out, param, 19, "smvHypoxiaLimit");
		}
		
		out.println();
	}

	private static void writeParam( PrintWriter out, Param param, int pad, String name )
	{
		writeParam( out, param, pad, name, false );
	}
	/**
	 * Formats one line. Booleans become 1 or 0, strings are quoted and escaped by escapeName, and
	 * anything else uses toString. For example, Boolean true under show_vis with pad 8 prints
	 * show_vis, one space, then 1.
	 */
	private static void writeParam( PrintWriter out, Param param, int pad, String name, boolean isPath )
	{
		Object oval = param.get( name );
		assert( null != oval );
		
		String val;
		if( oval instanceof Boolean )
		{
			val = ((Boolean)oval) ? "1" : "0";
		}
		else if( oval instanceof String )
		{
			// Paths are written as the filename only.
			if ( isPath )
			{
				// Keeps only the text after the last backslash, e.g. C:\runs\model.txt becomes
				// model.txt. lastIndexOf returns -1 when there is no backslash, and substring(0)
				// then keeps the whole string.
				oval = ((String)oval).substring( ((String)oval).lastIndexOf( "\\" ) + 1 );
			}
			
			val = escapeName( oval.toString() );
		}
		else
		{
			val = oval.toString();
		}
		
		// %-Ns left-justifies the name in N columns, and a single space separates it from the
		// value. show_vis is exactly 8 characters, so with pad 8 nothing is added before that
		// space.
		out.printf( "%-" + pad + "s %s%n", name, val );
	}
	
	/**
	 * One line per material: ID, image name, and world width and height. The section is omitted
	 * when no blockage has a material.
	 */
	public static void writeMaterials( PrintWriter out, KB kb, Map<Material, Integer> matIDs )
	{
		if( matIDs.isEmpty() )
			return;
		
		out.println( "[materials]" );
		for( Entry<Material,Integer> e : matIDs.entrySet() )
		{
			Material mat = e.getKey();
			out.printf( "%d: %s %s %s%n",
					e.getValue(),
					mat.imageName, 
					df( mat.worldWidth ),
					df( mat.worldHeight ) );
		}
		out.println();
	}

	/**
	 * Numbers the distinct display materials of blockages in blockage order. Blockages without a
	 * material are skipped here and later written with material -1.
	 */
	private static Map<Material, Integer> getMatMap( KB kb )
	{
		Map<Material, Integer> matIDs = new LinkedHashMap<Material, Integer>();
		int id = 0;
		for( Blockage blockage : kb.getBlockages() )
		{
			Material mat = blockage.getDisplay();
			if( null != mat && !matIDs.containsKey( mat ) )
			{
				// Not there, so assign a new id.
				matIDs.put( mat, id++ );
			}
		}
		return matIDs;
	}
	
	public static void writeFloors( PrintWriter out, final MerlinData data )
	{
		out.println( "[floors]" );

		int idx = 0;
		// A floor's index is its position among the Floor members. Its line holds the quoted name
		// and its working Z in InfernoUtil.LENGTH_UNIT.
		for( Floor floor : data.floors.getMembers( Floor.class ) )
		{
			out.printf( "%d: %s %s%n", idx++,
							escapeName( floor.getName() ),
							df( floor.getWorkingZ().getValue(InfernoUtil.LENGTH_UNIT)));
		}
		
		out.println();
	}
	
	// Returns a map from Node to its index.
	public static Map<ANode, Integer> writeNodes( PrintWriter out, final InfernoUtil.KBInfo kbinfo )
	{
		// Inverts kbinfo.nodeMap so each node can find the editor component that supplies its
		// color and opacity. If two components map to one node, the last one put wins.
		Map<ANode, IEgressComp> revNodeMap = new IdentityHashMap<ANode, IEgressComp>();		
		for( Map.Entry<IEgressComp, ANode> nme : kbinfo.nodeMap.entrySet() )
		{
			revNodeMap.put( nme.getValue(), nme.getKey() );
		}
		final Map<ANode, Integer> res = new IdentityHashMap<ANode, Integer>();
		// Deduplicates display colors by IPrimProps.Face equality, so identical RGBA values share
		// one [nodedisp] entry.
		final Map<IPrimProps.Face, Integer> colSet = new HashMap<IPrimProps.Face, Integer>();
		// Holds each node's color index between the two passes, because [nodedisp] must be fully
		// printed before [nodes] starts.
		final int[] displayNodes = new int[ kbinfo.kb.getNodes().size() ];
		
		// First write all of the colors, so that building displayNodes and printing
		// the colors can happen in one pass.
		out.println( "[nodedisp]" );
		// A node's ID is simply its index in kb.getNodes(); the same index is used in both
		// sections and is returned for later sections.
		for( int i = 0; i < kbinfo.kb.getNodes().size(); ++i )
		{
			ANode node = kbinfo.kb.getNodes().get(i);
			res.put( node, i );
			displayNodes[i] = getNodeDisplay( node, revNodeMap, colSet, out );
		}
		out.println();

		// Write node information.
		out.println( "[nodes]" );
		for( int i = 0; i < kbinfo.kb.getNodes().size(); ++i )
		{
			ANode n = kbinfo.kb.getNodes().get(i);
			
			// Capacity
			String capStr = "";
			// The capacity suffix is ", count N", ", dens D" or empty when the node has none. For
			// example, a maximum of 50 gives ", count 50", and %f prints a density of 2.5 as
			// 2.500000.
			ANode.Capacity cap = n.getCapacity();
			if( null != cap )
			{
				if( cap instanceof ANode.Count )
				{
					capStr += String.format( ", %s %d", "count", cap.getMaxOccCount() );	
				}
				else if( cap instanceof ANode.Density )
				{
					capStr += String.format( ", %s %f", "dens",
							((ANode.Density)cap).getDensity() );
				}
				else
				{
					assert(false);
				}
			}
			// Line shape is id: name displayIndex, animationId followed by the capacity suffix.
			// displayIndex is -1 for nodes with no colored component.
			out.printf( "%d: %s %d, %d%s%n", i, 
					escapeName( n.name ), 
					displayNodes[i],
					n.getAnimationId(),
					capStr );
		}
		out.println();

		return res;
	}
	
	/**
	 * Returns a node's color index, printing a new [nodedisp] line the first time a color is seen.
	 * Opacity overrides the color's own alpha: opacity 0.5 gives (int)127.5 = 127, and the color
	 * is rebuilt only when that differs from its current alpha.
	 */
	private static int getNodeDisplay( ANode node, Map<ANode, IEgressComp> revNodeMap, Map<IPrimProps.Face, Integer> colSet, PrintWriter out )
	{
		IEgressComp comp = revNodeMap.get(node);
		assert( null != comp );
		
		if( null == comp || null == comp.getColor() )
		{
			return -1;
		}

		Color col = comp.getColor();
		int aval = (int)(255 * comp.getOpacity() );
		if( aval != col.getAlpha() )
		{
			col = new Color( col.getRed(), col.getGreen(), col.getBlue(), aval );
		}

		
		IPrimProps.Face fs = new IPrimProps.Face( col, null,0 );
		Integer colidx = colSet.get( fs );


		// New colors take the next index, so [nodedisp] lines are numbered 0, 1, 2 in first-use
		// order. Each line lists RGBA components in 0..1, e.g. opaque red prints 1.0 0.0 0.0 1.0
		// with a trailing space.
		if( colidx == null )
		{
			// It's a new bucket
			colidx = colSet.size();
			colSet.put( fs, colidx );
			out.print( colidx ); out.print( ": " );
		
			float[] rgbas = new float[4];
			col.getComponents( rgbas );
			for( float f : rgbas )
			{
				out.print( f ); out.print( " " );
			}
			out.println();
		}

		return colidx;
	}
	
	/**
	 * Vertex IDs follow the iteration order of the mesh vertices. The identity map lets edges and
	 * triangles look up their exact Vertex objects.
	 */
	public static Map<Vertex, Integer> writeVerts( final PrintWriter out, final KB kb )
	{
		out.println( "[verts]" );
		
		final Map<Vertex, Integer> res = new IdentityHashMap<Vertex, Integer>();
		int i = 0;
		for( Vertex v : kb.getMesh().getVerts() )
		{
			out.printf( "%d: %s %s %s%n", i, df( v.p.x ), df( v.p.y ), df( v.p.z ) );
			res.put( v, i++ );
		}
		out.println();
		return res;
	}
			
	/**
	 * Each stair line has a stair index of its own, then the node ID, rise and tread. The stair
	 * index is separate from the node ID.
	 */
	public static void writeStairs( final PrintWriter out, final KB kb, final Map<ANode, Integer> nodeInv )
	{
		out.println( "[stairs]" );

		int i = 0;
		for( ANode n : kb.getStairNodes() )
		{
			int nodeID = nodeInv.get( n );
			StairData dat = n.stairData;
			out.printf( "%d: %d %s %s%n", i++, nodeID, df( dat.rise ), df( dat.tread ) );
		}
		out.println();
	}
	
	/**
	 * One line per door node: door index, node ID, effective width, the two adjoining room node
	 * IDs or '-', a fixed flowrate or '-', the one-way direction or '-', and the wait-time
	 * distribution ID or '-'.
	 */
	public static void writeDoors( final PrintWriter out, final KB kb, final Map<ANode, Integer> nodeInv, final Map<IDistributedVal<?>, Integer> dvInv )
	{
		out.println( "[doors]" );
		
		int i = 0;
		for( ANode dNode : kb.getDoorNodes() )
		{
			DoorQueue dq = dNode.doorQueue;
			
			int nodeID = nodeInv.get( dNode );
			double effwidth = dq.getEffWidth();
			
			String r1Str = "-";
			String r2Str = "-";
			if( null != dq.getR1() )
			{
				r1Str = nodeInv.get( dq.getR1() ).toString();
			}
			if( null != dq.getR2() )
			{
				r2Str = nodeInv.get( dq.getR2() ).toString();
			}
			
			IDoorFlowrate fr = dq.getFlowrate();

			DoorDir dir = dNode.getOnewayDir();
			
			IDistributedVal<?> waitTime = dNode.doorQueue.getWaitTime();
			String waitTimeStr = "-";
			
			// Uses the same 1e-6 zero test as getDistributions, so a door whose wait was not given
			// an ID prints '-' instead of looking it up.
			if ( waitTime!=null && ( !(waitTime instanceof ConstantCurve) ||
					!theUtil.eq0( ((ConstantCurve) waitTime).getAvg().getValueNoUnit(), 1e-6) ) )
			{
				waitTimeStr = "" + dvInv.get( waitTime );			
			}
			
			out.printf( "%d: %d %s %s %s %s %s %s%n", i++, nodeID, df( effwidth ), r1Str, r2Str,
							format( fr ), format( dir ), waitTimeStr );
		}
		
		out.println();
	}
	
	/**
	 * Only a fixed flowrate has a number to write. Any other IDoorFlowrate, and null, prints '-'.
	 */
	private static String format( IDoorFlowrate fr )
	{
		if( fr instanceof IDoorFlowrate.Fixed )
		{
			return df( ((IDoorFlowrate.Fixed)fr).flowrate );
		}
		else
		{
			return "-";
		}
	}

	/**
	 * null prints '-', POSITIVE prints dir+, and any other direction prints dir-.
	 */
	private static String format( DoorDir dir )
	{
		if( null == dir )
		{
			return "-";
		}
		else if( DoorDir.POSITIVE == dir ) {
			return "dir+";
		}
		else
		{
			return "dir-";
		}	
	}

	/**
	 * Each triangle line holds its index, the owning node ID, the terrain word and its three
	 * vertex IDs. Every triangle's node and vertices must already have IDs from writeNodes and
	 * writeVerts.
	 */
	public static void writeMesh( final PrintWriter out, final KB kb, final Map<ANode, Integer> nodeInv, final Map<Vertex, Integer> vertIDs )
	{
		out.println( "[navmesh]" );
		
		int i = 0;
		for( Tri t : kb.getMesh().getTris() )
		{
			int nodeID = nodeInv.get( t.node );
			String tstr = getTypeStr( t.terrain );
			out.printf( "%d: %d %s %d %d %d%n", i++, 
					nodeID,
					tstr,
					vertIDs.get( t.v[0] ),
					vertIDs.get( t.v[1] ),
					vertIDs.get( t.v[2] ) );
		}
		
		out.println();
	}
	
	// Writes each index and a space to the provided writer.
	private static void writeIndexes( PrintWriter out, int ... inds )
	{
		// Every index, including the last, is followed by one space; the caller ends the line.
		for( int i : inds )
		{
			out.print( i ); out.print( ' ' );
		}
	}
	
	// Writes each index and a space to the provided writer.
	private static void writeIndexes( PrintWriter out, Collection<Integer> inds )
	{
		for( int i : inds )
		{
			out.print( i ); out.print( ' ' );
		}
	}
	
	// Writes each index and a space to the provided writer.
	private static void writeObjIndexes( PrintWriter out, Collection<? extends IIdentifiable> inds )
	{
		for( IIdentifiable id : inds )
		{
			out.print( id.getId() ); out.print( ' ' );
		}
	}

	/**
	 * Omitted when there are no blockages. Each line holds the index, quoted name, material ID or
	 * -1, velocity factor, and then the triangle IDs, each followed by a space. The index is the
	 * blockage's list position, which writeEvents reuses for add and remove operations.
	 */
	public static void writeBlockages( final PrintWriter out, final KB kb, final Map<Material, Integer> matMap )
	{
		if( kb.getBlockages().isEmpty() )
			return;
		
		out.println( "[blockages]" );
		
		int i = 0;
		for( Blockage b : kb.getBlockages() )
		{
			Integer matID = matMap.get( b.getDisplay() );
			if ( null == matID ) matID = -1; // no material
			out.printf( "%d: %s %d %s ", i++,
							escapeName( b.getName() ),// name
							matID, // materialID
							df( b.getVelFactor() ) ); // velocity scale factor
			
			writeIndexes( out, b.getTriIds() );	// triangle ids
			out.println();
		}
		
		out.println();
	}
	

	/**
	 * Writes each camera as its name, 2D for orthographic or 3D otherwise, field of view,
	 * position, reference point and up vector in parentheses, zoom and zoom centre, and 1 or 0 for
	 * the security flag. Security cameras add the pan-tilt-zoom axis plus the minimum, maximum and
	 * maximum speed of pan, tilt and zoom.
	 */
	public static void writeCameras( final PrintWriter out, final KB kb )
	{
		if( kb.getCameras().isEmpty() )
			return;

		out.println( "[cameras]" );
		
		int i = 0;
		for( Camera c : kb.getCameras() )
		{
			// Camera properties come back untyped, so each is cast to the type it is written as.
			Point3d pos = (Point3d)c.get( Camera.PROP_LOC );
			Point3d ref = (Point3d)c.get( Camera.PROP_REF );
			Vector3d up = (Vector3d)c.get( Camera.PROP_UP );

			Point2d zoomPos = (Point2d)c.get( Camera.PROP_ZOOM_LOC );

			out.printf( "%d: %s %s %s (%s %s %s) (%s %s %s) (%s %s %s) %s (%s %s) %d", i++,
					escapeName( (String)c.get( Camera.PROP_NAME  ) ),
					(Camera.Type.ORTHO == c.get(Camera.PROP_TYPE) ? "2D" : "3D"),
					df( (Double)c.get( Camera.PROP_FOV ) ),
					df( pos.x ), df( pos.y ), df( pos.z ),
					df( ref.x ), df( ref.y ), df( ref.z ),
					df( up.x ), df( up.y ), df( up.z ),
					df( (Double)c.get( Camera.PROP_ZOOM ) ),
					df( zoomPos.x ), df( zoomPos.y ),
					((Boolean)c.get( Camera.PROP_SECURITY ))?1:0 );
			
			// The extra groups are printed on the same line before println, so a security camera's
			// line is longer than others.
			if( (Boolean)c.get( Camera.PROP_SECURITY ) )
			{
				Vector3d axis = (Vector3d)c.get( Camera.PROP_PTZ_ORIENT );				
				
				PTZSpec	pan = (PTZSpec)c.get( Camera.PROP_PAN_INFO );
				PTZSpec	tilt = (PTZSpec)c.get( Camera.PROP_TILT_INFO );
				PTZSpec	zoom = (PTZSpec)c.get( Camera.PROP_ZOOM_INFO );
												
				out.printf( " (%s %s %s) (%s %s %s) (%s %s %s) (%s %s %s)",
						df(axis.x), df(axis.y), df(axis.z),
						df(pan.rangeMin), df(pan.rangeMax), df(pan.maxSpeed),
						df(tilt.rangeMin), df(tilt.rangeMax), df(tilt.maxSpeed),
						df(zoom.rangeMin), df(zoom.rangeMax), df(zoom.maxSpeed)
						);
			}
			out.println();
		}
		out.println( );
	}
	
	/**
	 * Writes one JSON document per line for generic JSON objects, enabled measurement regions and
	 * custom scripts, in that order. The section is omitted when all three are empty.
	 */
	public static void writeJson( PrintWriter out, final MerlinData data, final KB kb )
	{
		// Collect all of JSON objects
		Collection<IGetJson> jsonObjs = new ArrayList<IGetJson>();
		
		// Generic JSON objects (groups, thermocouples, other)
		jsonObjs.addAll( data.json.flatten( JsonObj.class ) );

		// Measurement Regions
		jsonObjs.addAll( data.regions.flatten( MeasurementRegionObj.class, r->r.isEnabled() ) );
		
		// Modify Control Scripts
		jsonObjs.addAll( data.customScripts.flatten( ScriptObj.class ) );
		
		if ( !jsonObjs.isEmpty() )
		{
			out.println( "[json]" );
			for( IGetJson jso : jsonObjs )
			{
				String json = jso.getJson();
				// Newlines become spaces so each document stays on one line, e.g. a document '{'
				// newline ' "a": 1' newline '}' becomes '{  "a": 1 }'.
				out.println( json.replaceAll( "\n", " " ) );
			}
			out.println();
		}
	}
	
	/**
	 * Writes each scheduled engine operation on its own line, prefixed by its time. A MultiOp is
	 * expanded into several lines that share one time. Blockages are referred to by their list
	 * index, matching writeBlockages, and doors by node ID.
	 */
	public static void writeEvents( final PrintWriter out, final KB kb, final Map<ANode,Integer> nodeInv )
	{
		final SortedMap<Double, EngineOp> events = kb.getEvents();
		if( events.isEmpty() )
			return;

		out.println( "[events]" );
		
		// Rebuilds the blockage-to-index mapping by identity, the same positions writeBlockages
		// printed.
		final Map<Blockage,Integer> blocks = new IdentityHashMap<Blockage, Integer>();
		for( int i = 0; i < kb.getBlockages().size(); ++i )
		{
			blocks.put( kb.getBlockages().get(i), i );
		}
		
		List<EngineOp> eops = new ArrayList<EngineOp>();
		for( Map.Entry<Double, EngineOp> evt : events.entrySet() )
		{
			// The list is reused across event times, so it must be cleared before each flatten
			// call.
			eops.clear();
			
			flatten( evt.getValue(), eops );
			for( EngineOp op : eops )
			{
				out.print( df( evt.getKey() ) );
				out.print( ' ' );
				
				if( op instanceof EngineOp.AddBlockage )
				{
					EngineOp.AddBlockage aop = (EngineOp.AddBlockage)op;
					out.printf( "add_blockage %s", blocks.get(aop.b) );
				}
				else if( op instanceof EngineOp.RemoveBlockage )
				{
					EngineOp.RemoveBlockage rop = (EngineOp.RemoveBlockage)op;
					out.printf( "remove_blockage %s", blocks.get(rop.b) );
				}
				else if( op instanceof EngineOp.SetDoorState )
				{
					EngineOp.SetDoorState dsop = (EngineOp.SetDoorState)op;
					int dn = nodeInv.get( dsop.door );
					
					String opstr = "";
					// An open-or-close op with no est opens the door, and one with an est closes
					// it. A direction change writes the one-way vector's x and y before the door
					// ID.
					if (dsop.openOrClose) opstr = dsop.est == null ? "open_door" : "close_door";
					else if (dsop.setDirection) opstr = "change_door_dir " + dsop.onewayVec.x + " " + dsop.onewayVec.y;
					out.printf( "%s %d", opstr, dn );
				}
				else if( op instanceof EngineOp.SetSpeedModifier )
				{
					EngineOp.SetSpeedModifier ssm = (EngineOp.SetSpeedModifier)op;
					String mstr;
					switch( ssm.modifier.type )
					{
					case CONSTANT: mstr = "CONSTANT"; break;
					case FACTOR: mstr = "FACTOR"; break;
					default: assert(false); mstr = "";
					}
					// Followed by the IDs of the affected triangles, each with a trailing space.
					out.printf( "set_speed_mod %s %s ", mstr, df( ssm.modifier.value ) );
					
					// Write the list of triangles.
					writeObjIndexes( out, ssm.tris );
				}
				
				out.println();
			}
		}
		
		out.println();
	}
	
	// "Flattens" the provided op, anything but a MultiOp is added to ops.
	// Ops is assumed to be, well, empty, but that is not checked or required.
	private static void flatten( EngineOp op, List<EngineOp> ops )
	{
		// Uses an explicit stack instead of recursion, so nested MultiOps of any depth are
		// expanded. Children are pushed in order and popped in reverse: MultiOp(a, b, MultiOp(c,
		// d)) yields d, c, b, a.
		Deque<EngineOp> tstk = new ArrayDeque<EngineOp>();
		tstk.push( op );
		
		while( !tstk.isEmpty() )
		{
			EngineOp top = tstk.pop();
			
			if( top instanceof EngineOp.MultiOp )
			{
				for( EngineOp e : ((EngineOp.MultiOp)top).ops )
				{
					tstk.push( e );
				}
			}
			else
			{
				ops.add( top );
			}
		}
	}

	/**
	 * Writes [elevators] JSON lines, [elevator-discharge] and [elevator-level-data], plus
	 * [elevator-links] and [elevator-priority] when they have content. An elevator's ID is its
	 * index in elevatorControl.getElevators(), which writeElevatorGoal and the links section also
	 * use. Nothing is written when there are no elevators.
	 */
	public static void writeElevators( PrintWriter writer, KB kb, Map<ANode, Integer> nodeInv )
	{
		final ElevatorControl elevatorControl = kb.getElevatorControl();
		final List<Elevator> elevators = elevatorControl.getElevators();
		
		if ( elevators.isEmpty() )
			return;
		
		writer.println( "[elevators]" );
		
		for ( int i = 0; i < elevators.size(); ++i )
		{
			final Elevator elevator = elevators.get(i);
			
			JSONObject json = new JSONObject();
			json.put( "id", i );
			json.put( "name", elevator.getName() );
			json.put( "call_distance", elevator.getCallDistance() );
			json.put( "double_deck", elevator.isDoubleDeck() );
			json.put( "initial_floor", nodeInv.get( elevator.getInitNode() ) );
			// Double-deck elevators also carry node IDs for the lower and upper discharge stops.
			if (elevator.isDoubleDeck())
			{
				json.put("lower_deck_discharge", nodeInv.get( elevator.getDischargeNode() ));
				json.put("upper_deck_discharge", nodeInv.get( elevator.getUpperDischargeNode() ));				
			}
			writer.println( json.toString() );
		}
		
		writer.println();
		
		writer.println( "[elevator-discharge]" );
		
		for ( int i = 0; i < elevators.size(); ++i )
		{
			final Elevator elevator = elevators.get(i);
			
			// The discharge node must have a node ID, because the lookup result is unboxed into an
			// int.
			final int discharge_node = nodeInv.get( elevator.getDischargeNode() );
			final double open_time = elevator.getOpenTime();
			final double close_time = elevator.getCloseDelay();
			final double size_factor = elevator.getSizeFactor();
			final double maxDensity = elevator.getMaxDensity();
			
			writer.printf( "%d: %d, %s, %s, %s, %s%n",
					i, discharge_node,
					df( open_time ), df( close_time ), df (size_factor), df (maxDensity) );
		}
		writer.println();
		
		writer.println( "[elevator-level-data]" );
		
		for ( int i = 0; i < elevators.size(); ++i )
		{
			final Elevator elevator = elevators.get( i ); 
			final List<ElevatorLevel> levels = elevator.getLevels();
			// Sorts the list returned by getLevels in place, by the lowest Z of each pickup node's
			// geometry bounds, so levels are written bottom to top.
			Collections.sort( levels, new Comparator<ElevatorLevel>() 
			{
				@Override
				public int compare( ElevatorLevel l1, ElevatorLevel l2 ) 
				{
					AABox b1 = l1.pickupNode.getGeometryBounds(); 
					AABox b2 = l2.pickupNode.getGeometryBounds();
					
					return Double.compare( b1.getMinZ(), b2.getMinZ() );
				}
			});
			
			// A blank line separates elevators but does not precede the first one; the section's
			// closing blank line comes after the loop.
			if ( i != 0 )
				writer.println();
			
			for ( ElevatorLevel level : levels )
			{
				// A disabled level is written as first available at infinity, which df prints as
				// Infinity.
				final double tFirstAvailable = level.isEnabled() ? level.tFirstAvailable : Double.POSITIVE_INFINITY;
				final Integer pickupNode = nodeInv.get( level.pickupNode );
				writer.printf( "%d, %d, %d, %s, %s, %s, %s, %s%n",
						i, pickupNode, level.levelId, df(level.openTime), df(level.closeTime),
						df(level.getPickupTime()), df(level.getDischargeTime()), df(tFirstAvailable) );
			}
		}
		writer.println();
		
		// Each linked set becomes one line of elevator indices separated by ", ", in the set's
		// iteration order; e.g. the first and third elevators print 0, 2.
		final Collection<Set<Elevator>> linkedElevators = elevatorControl.getLinkedElevators();
		if ( !linkedElevators.isEmpty() )
		{
			writer.println( "[elevator-links]" );
			
			for ( Set<Elevator> set : linkedElevators )
			{
				final Iterator<Elevator> it = set.iterator();
				while ( it.hasNext() )
				{
					final Elevator elevator = it.next();
					final int idx = elevators.indexOf( elevator );
					assert( idx >= 0 );
					writer.print( idx );
					
					if ( it.hasNext() )
						writer.print(", ");
				}
				
				writer.println();
			}
			
			writer.println();					
		}
		
		// The header is printed lazily, so the section exists only if some elevator has priority
		// floors. Each line is the elevator index, a comma and two spaces, then its floors
		// separated by ", ", e.g. 0,  3, 5.
		boolean headerPrinted = false;
		for( int i = 0; i < elevators.size(); ++i)
		{
			final List<Integer> topPriorityFloors = elevators.get( i ).getTopPriorityFloors();
			if( !topPriorityFloors.isEmpty() )
			{
				if( !headerPrinted )
				{
					writer.println( "[elevator-priority]" );
					headerPrinted = true;
				}
				writer.printf("%d,  ", i);
				for( int j = 0; j < topPriorityFloors.size(); ++j )
				{
					if( j != 0 )
						writer.print(", ");
					writer.print( topPriorityFloors.get( j ) );
				}
				writer.println();
			}
		}
		
		// don't print the newline if the header wasn't printed
		if( headerPrinted )
			writer.println();
		
	}

	/**
	 * Collapses the mesh's winged edges to one entry per unordered vertex pair, then writes only
	 * door, exit-door and boundary entries. Other types such as open edges take part in the
	 * collapse but produce no line. Edge indices count only the lines actually written.
	 */
	public static void writeEdges( final PrintWriter out, final KB kb, final Map<ANode, Integer> nodeInv, final Map<Vertex, Integer> vertInv )
	{
		out.println( "[edges]" );
		
		// Several winged edges can share the same pair of vertices; keep one
		// entry per vertex pair, preferring the special types (e.g. door or boundary).
		final Map<UEdge, EdgeData> iEdges = new LinkedHashMap<UEdge, EdgeData>();
		for( WingedEdge e : kb.getMesh().getEdges() )
		{
			final EdgeData ed = e.data;
			final int i1 = vertInv.get( e.base.n1 );
			final int i2 = vertInv.get( e.base.n2 );
			
			// UEdge orders its two indices, so edges from vertex 7 to 3 and from 3 to 7 land on
			// the same key.
			final UEdge ue = new UEdge( i1, i2 );
			
			final EdgeData old = iEdges.get( ue );
			
			// Write if the current edge does not already exist, or if
			// it is of a door type.  A boundary edge (4) overwrites an open edge (0).
			final boolean writeReplacement = null == old || ((ed.type & EdgeData.DOOR) > 0) || (ed.type == EdgeData.BOUNDARY && old.type == EdgeData.OPEN);
			
			if( writeReplacement )
			{
				// Replacing a value keeps the key's original position in the LinkedHashMap, so
				// output order follows the first edge seen for each pair.
				iEdges.put( ue, ed );
			}
		}
		
		// Now that all edges are recorded, write them out.
		int idx = 0;
		for( Map.Entry<UEdge, EdgeData> e : iEdges.entrySet() )
		{
			UEdge ue = e.getKey();
			EdgeData ed = e.getValue();
			
			int nid;
			
			switch( ed.type )
			{
			case EdgeData.DOOR: // door
				nid = nodeInv.get( ed.node );
				out.printf( "%d: door      %d %d %d%n", idx++, nid, ue.i1, ue.i2 );
				break;
			case EdgeData.EXIT_DOOR: // exit door
				nid = nodeInv.get( ed.node );
				out.printf( "%d: exit_door %d %d %d%n", idx++, nid, ue.i1, ue.i2 );
				break;
			case EdgeData.BOUNDARY: // boundary
				out.printf( "%d: boundary  %d %d%n", idx++, ue.i1, ue.i2 );
				break;
			}
		}
		
		out.println();
	}

	/**
	 * Joins node IDs with ", ", or returns any for a null collection; nodes with IDs 4 and 9 give
	 * 4, 9.
	 */
	private static String strNodeList( Collection<ANode> nl, Map<ANode, Integer> nodeInv )
	{
		StringBuilder dest = new StringBuilder();
		
		if( null != nl )
		{
			int nid;
			for( ANode n : nl )
			{
				nid = nodeInv.get( n );
				
				dest.append( String.format( "%d, ", nid ) );
			}
			// Delete the trailing ", "
			dest.replace( dest.length() - 2, dest.length(), "" );
		}
		else
		{
			dest.append( "any" );
		}
		
		return dest.toString();
	}
	
	// If there are any problematic characters, escapes and quotes the entire string.
	// If nothing matches, returns the string unchanged.
	private static String escape( final Pattern pat, String toEscape )
	{
		// Empty input is returned unchanged and unquoted, unlike escapeName, which yields two
		// quote characters.
		if( toEscape.isEmpty() )
			return toEscape;
		
		final Matcher m = pat.matcher( toEscape );
		// Group 1 matches a space, which is kept as it is once the string is quoted. Group 2
		// matches ; ( ) a quote or a backslash, which get a backslash prefix. For example, a(b c
		// becomes "a\(b c" including the quotes.
		if( m.find() )
		{
			int i = 0;
			// We have a match...
			final StringBuffer sb = new StringBuffer( "\"" );
			do
			{
				// Copies the text between the previous match end and this match start before
				// handling the match itself.
				sb.append( toEscape, i, m.start() );
				String gs = m.group( 1 );
				
				if( null != gs )
				{
					sb.append( gs );
				}
				else
				{
					// Not a space, so it had better be an UNESCAPED
					// (bad) value.
					sb.append( '\\' );
					sb.append( toEscape, m.start(), m.end() );
				}
				i = m.end();
			} while( m.find() );
			
			// Now add the trailer.
			sb.append( toEscape, i, toEscape.length() );
			sb.append( "\"" );
			
			toEscape = sb.toString();
		}
		
		return toEscape;
	}
	
	// Returns s with all matches of the provided <<Pattern>> pat escaped with a backslash,
	// but does NOT escape spaces, and always wraps the string in quotes.
	private static String quoteAndEscape( final Pattern pat, final String s )
	{
		// Unlike escape, quotes the string even when nothing matches, so a plain name still comes
		// back wrapped in quotes.
		final Matcher m = pat.matcher( s );
		int i = 0;
		final StringBuffer sb = new StringBuffer( "\"" );
		while( m.find() )
		{
			sb.append( s, i, m.start() );  // First print everything we had so far
			sb.append( '\\' ); // Insert our escape
			sb.append( s, m.start(), m.end() ); // Print the matching pattern
			
			i = m.end(); // Update marker
		}
		// Now add the trailer.
		sb.append( s, i, s.length() );
		sb.append( "\"" );
		
		return sb.toString();
	}

	// Escapes and wraps the provided string to make sure it conforms
	// to the data parser's standards.
	// Escapes quotes and backslashes, and always quotes the entire string.
	private static String escapeName( String name )
	{
		return quoteAndEscape( NAME_ESCAPE, name );
	}

	/**
	 * JUnit test placed in this class. It exercises escape with GOAL_ESCAPE and escapeName on
	 * spaces, quotes, backslashes and the empty string.
	 */
	@Test
	public void test_escape()
	{
		// Single regex test
		Assert.assertEquals( 
				"\"The \\(insert cow\\\\other animal here\\) said, \\\"Moooooooo!\\\". Here's a \\; for good measure.\"",
				escape( GOAL_ESCAPE, "The (insert cow\\other animal here) said, \"Moooooooo!\". Here's a ; for good measure.") );

		// Spaces
		Assert.assertEquals( 
				"\"There are lots of spaces here\"",
				escape( GOAL_ESCAPE, "There are lots of spaces here" ) );
		
		// No spaces
		Assert.assertEquals( 
				"no_escaping_necessary",
				escape( GOAL_ESCAPE, "no_escaping_necessary" ) );
		
		Assert.assertEquals( "\"\"", escapeName( "" ) );
		Assert.assertEquals( "\"no_spaces\"", escapeName( "no_spaces" ) );
		Assert.assertEquals( "\"this has spaces\"", escapeName( "this has spaces" ) );
		Assert.assertEquals( "\"this has a \\\"quote\"", escapeName( "this has a \"quote" ) );
		Assert.assertEquals( "\"this has 2 \\\"quotes\\\"\"", escapeName( "this has 2 \"quotes\"" ) );
		Assert.assertEquals( "\"this has \\\\ bslash\"", escapeName( "this has \\ bslash" ) );
		Assert.assertEquals( "\"this has \\\\\\\\ bslashes\"", escapeName( "this has \\\\ bslashes" ) );
		Assert.assertEquals( "\"this has \\\\\\\" bslash and quote\"", escapeName( "this has \\\" bslash and quote" ) );
		Assert.assertEquals( "\"this has \\\\\\\" bslash and \\\"quotes\\\"\\\\\"",
				escapeName( "this has \\\" bslash and \"quotes\"\\" ) );
		
	}

	/**
	 * Writes one JSON line per behavior in ID order, holding name, color and a script of one
	 * command per goal joined with '; '. Each goal type becomes a command that refers to nodes,
	 * distributions, counters, teams, shapes, functions and restrictions by the IDs gathered
	 * earlier. Goals of an unhandled type are reported on stderr and left out of the script.
	 */
	public static void writeBehaviors( PrintWriter writer, final KB kb, final Map<BehaviorSim, Integer> behaviorIDs, final Map<OccProfileSim, Integer> profIDs, final Map<ANode, Integer> nodeIDs, final Map<IDistributedVal<?>, Integer> distIDs, final Map<Counter, Integer> counterIDs, final Map<VehicleBody, Integer> shapes, final Map<AssistedEvacTeam, Integer> teamIDs, final Map<IFunction1d, Integer> functionIDs,  final Map<CompRestrictions, Integer> restrictionIDs )
	{
		// Converts the provided collection of Tags to a string that can be
		// read by the parser, and appends it to the provided StringBuilder.
		BiConsumer<StringBuilder, Collection<Tag>> appendTags = (sb, tags) ->
		{
			// Escape all of the tags first.
			List<String> escTags = tags.stream().map( tag -> escape( GOAL_ESCAPE, tag.name ) ).collect( Collectors.toList() );
			
			// Tags with names 'Team A' and 'B' give ("Team A", B): escape quotes only names that
			// contain spaces or special characters.
			sb.append( '(' );
			sb.append( String.join( ", ", escTags ) );
			sb.append( ')' );
		};
		
		writer.println( "[behaviors]" );
		int id = 0;
		for (BehaviorSim beh : behaviorIDs.keySet() )
		{
			// The printed ID counts in key order, which equals the stored map values because
			// getBehaviors numbered them in that same order.
			writer.printf( "%d: ", id++ );
			
			List<String> script = new ArrayList<String>( beh.size() );
			for( IGoal goal : beh )
			{
				if (goal instanceof ExitGoal)
				{
					ExitGoal egoal = (ExitGoal) goal;
					
					// Exit goals list the exit node IDs, or any when the goal holds no node list.
					script.add( String.format( "goto exit %s", strNodeList( egoal.nodes, nodeIDs ) ) );
				}
				else if (goal instanceof PointGoal)
				{
					PointGoal pgoal = (PointGoal) goal;
					// A point goal is written as its resolved triangle point and pgoal.radius, all
					// through df.
					Point3d pos = pgoal.ptSrc.getTriPoint().p;
					script.add( String.format( "goto point (%s, %s, %s) %s",
							df(pos.x), df(pos.y), df(pos.z), df(pgoal.radius) ) );
				}
				else if ( goal instanceof WaitGoal )
				{
					WaitGoal wgoal = ( WaitGoal ) goal;
					// The wait time's distribution ID was registered by getDistributions from the
					// same WaitGoal.
					script.add( String.format( "wait curve %d", distIDs.get( wgoal.time ) ) );					
				}
				else if ( goal instanceof WaitUntilGoal )
				{
					WaitUntilGoal wugoal = ( WaitUntilGoal ) goal;
					// A simple wait writes its type and one distribution ID; a cycled one writes
					// its type and the initial and interval IDs; a listed one writes its type and
					// one ID per go time. A listed goal whose curves have IDs 2 and 5 gives
					// wait_until, its type, then 2 5.
					if ( wugoal.waitSrc instanceof IWaitUntilSrc.SimpleWaitUntilSrc )
					{
						SimpleWaitUntilSrc swug = ( SimpleWaitUntilSrc ) wugoal.waitSrc;
						script.add( String.format( "wait_until %s %d", swug.getType(),
								distIDs.get( swug.d_waitTime ) ) );
					}
					else if ( wugoal.waitSrc instanceof IWaitUntilSrc.CycledWaitUntilSrc )
					{
						CycledWaitUntilSrc cwug = ( CycledWaitUntilSrc ) wugoal.waitSrc;
						script.add( String.format( "wait_until %s %d %d", cwug.getType(),
								distIDs.get( cwug.d_initialTime ), distIDs.get( cwug.d_intervalTime ) ) );
					}
					else if ( wugoal.waitSrc instanceof IWaitUntilSrc.ListedWaitUntilSrc )
					{
						ListedWaitUntilSrc lwug = ( ListedWaitUntilSrc ) wugoal.waitSrc;
						StringBuilder sb = new StringBuilder();
						for ( ICurve curve : lwug.d_goTimes )
							sb.append( String.format( "%d ", distIDs.get( curve ) ) );
						// Remove the trailing space from the output
						sb.replace( sb.length() - 1, sb.length(), "" );
						script.add( String.format( "wait_until %s %s", lwug.getType(),
								sb.toString() ) );
					}
				}
				else if ( goal instanceof RoomGoal )
				{
					RoomGoal rgoal = ( RoomGoal ) goal;
					Collection<ANode> rooms = rgoal.getRooms();
					script.add ( String.format( "goto room %s", strNodeList ( rooms, nodeIDs ) ) );
				}
				else if( goal instanceof WaitUntilInsideGoal )
				{
					Collection<ANode> rooms = ((WaitUntilInsideGoal)goal).getGoals();
					script.add( String.format( "wait_until_inside %s", strNodeList( rooms, nodeIDs ) ) );
				}
				else if ( goal instanceof ElevatorGoal )
				{
					script.add( writeElevatorGoal( (ElevatorGoal)goal, kb ) );
				}
				else if( goal instanceof ChangeCounterGoal )
				{
					// Only a BigDecimalOp has a written form: change_counter, the counter ID, an
					// operator symbol and the value. Counter 0 plus 1 gives change_counter 0 + 1.
					ChangeCounterGoal cgoal = ( ChangeCounterGoal ) goal;
					assert( cgoal.operator instanceof BigDecimalOp );
					if( cgoal.operator instanceof BigDecimalOp )
					{
						BigDecimalOp operator = ( BigDecimalOp ) cgoal.operator;
						
						String opSym;
						switch( operator.type )
						{
						case ADD:
							opSym = "+";
							break;
						case SUBTRACT:
							opSym = "-";
							break;
						case DIVIDE:
							opSym = "/";
							break;
						case MULTIPLY:
							opSym = "*";
							break;							
						default:
							assert( false );
							opSym = "+";
						}
						
						script.add( String.format( "change_counter %d %s %s", counterIDs.get( cgoal.counter ), opSym, operator.rval.toString() ) );
					}
				}
				else if ( goal instanceof WaitForCounterGoal )
				{
					// Written as wait_counter, the counter ID, a comparison symbol and the value;
					// counter 2 compared with >= 10 gives wait_counter 2 >= 10.
					WaitForCounterGoal wgoal = ( WaitForCounterGoal ) goal;
					assert ( wgoal.condition instanceof ComparePredicate );
					if ( wgoal.condition instanceof ComparePredicate )
					{
						ComparePredicate<BigDecimal> compPred = ( ComparePredicate<BigDecimal> ) wgoal.condition;
						String predSym;
						switch( compPred.type )
						{
						case EQUAL:
							predSym = "==";
							break;
						case GEQUAL:
							predSym = ">=";
							break;
						case GREATER:
							predSym = ">";
							break;
						case LEQUAL:
							predSym = "<=";
							break;
						case LESS:
							predSym = "<";
							break;
						default:
							assert( false );
							predSym = "==";
						}
						
						script.add( String.format( "wait_counter %d %s %s", counterIDs.get( wgoal.counter ), predSym, compPred.rval.toString() ) );
					}
				}
				else if( goal instanceof JoinOccGroupGoal )
				{
					
					String goalStr = "";
					
					JoinOccGroupGoal jgoal = (JoinOccGroupGoal)goal;
					
					// A concrete group writes join_group with its getID, and a group type writes
					// join_group_type with the template's getID.
					if (jgoal.group instanceof OccGroup )
						goalStr = String.format( "join_group %d", jgoal.group.getID());
					else if (jgoal.group instanceof OccGroupType )
						goalStr = String.format( "join_group_type %d", ((OccGroupType)jgoal.group).getID());
					
					script.add( goalStr);
						
				}
				else if( goal instanceof SetOccPropGoal && ((SetOccPropGoal)goal).prop==OccProfileSim.PROP_OCCUPANT_GROUP) // leaveGroupGoal
				{
					String goalStr = null;
					
					// Setting the occupant-group property to null expresses leaving a group. This
					// branch must stay ahead of the general SetOccPropGoal case below, and a
					// non-null group value adds no command.
					SetOccPropGoal propGoal = (SetOccPropGoal)goal;
					
					if (propGoal.value==null) // leaveGroupGoal
						goalStr = "leave_group";
										
					if (goalStr!=null)						
						script.add( goalStr );
					
				}
				else if ( goal instanceof SetOccPropGoal )
				{
					SetOccPropGoal propGoal = (SetOccPropGoal) goal;
					Prop prop = propGoal.prop;
					Object unchecked = propGoal.value;

					// Converts the value exactly as profile properties are converted, so set_prop
					// values use the same ID spaces; a distribution value becomes its distribution
					// ID. Wrapping it in a val object lets the value keep its JSON type.
					Object val = convertProfilePropToJson( prop, unchecked, shapes, functionIDs, distIDs, restrictionIDs ); 
					assert( val != null );
					
					if ( val != null )
					{
						JSONObject j = new JSONObject();
						j.put( "val", val );
						String sval = j.toJSONString();
						script.add( String.format( "set_prop %s, %s",  prop.key.toString(), sval ) );
					}
									
				}
				else if ( goal instanceof WaitForAssistanceGoal )
				{
					WaitForAssistanceGoal assistWaitGoal = ( WaitForAssistanceGoal ) goal;
					// Teams with IDs 0 and 3 give get_assistance 0, 3; with no teams the command
					// is just get_assistance.
					StringBuilder sb = new StringBuilder( "get_assistance" );
					Iterator<AssistedEvacTeam> it = assistWaitGoal.teams.iterator();
					if ( it.hasNext() )
						sb.append( ' ' );
					while ( it.hasNext() )
					{
						sb.append( teamIDs.get( it.next() ).intValue() );
						if ( it.hasNext() )
							sb.append( ", " );
					}
					script.add( sb.toString() );
				}
				else if ( goal instanceof DetachGoal )
				{
					script.add( "detach_assistants" );
				}
				else if ( goal instanceof AssistOccupantsGoal )
				{
					AssistOccupantsGoal assistGoal = ( AssistOccupantsGoal ) goal;
					
					StringBuilder sb = new StringBuilder( "assist " );
					sb.append( teamIDs.get( assistGoal.team ).intValue() );
					script.add( sb.toString() );
				}
				else if ( goal instanceof WaitUntilTaggedGoal &&
						// If one of these preds isn't alwaysTrue, it can't be printed
						Predicates.<Occupant>alwaysTrue( ((WaitUntilTaggedGoal) goal).occFilter ) && 
						Predicates.<OccSource>alwaysTrue( ((WaitUntilTaggedGoal) goal).occSourceFilter ) )
				{
					// Reached only when both the occupant and source filters accept everything.
					// The tag filter is then applied to every KB tag to list the tags to wait for.
					// Goals with narrower filters drop through to the unknown-goal message.
					WaitUntilTaggedGoal wutgGoal = ( WaitUntilTaggedGoal ) goal;
					StringBuilder sb = new StringBuilder( "wait_until_all_tagged " );
					appendTags.accept( sb, theUtil.filter( kb.getTags(), wutgGoal.tagFilter ) );
					script.add( sb.toString() );
				}
				else if ( goal instanceof ChangeTagGoal )
				{
					ChangeTagGoal chgTag = ( ChangeTagGoal ) goal;
					
					String tstr; // tagStr
					switch( chgTag.operator )
					{
					case TAG: tstr = "tag"; break;
					case UNTAG: tstr = "untag"; break;
					default: assert( false ); tstr = "";
					}
					StringBuilder sb = new StringBuilder( tstr );
					sb.append( ' ' );
					appendTags.accept( sb, chgTag.tags );
					script.add( sb.toString() );
				}
				else if ( goal instanceof FillRoomGoal )
				{
					script.add( "fill_room" );
				}
				else if ( goal instanceof ChangeBehaviorGoal )
				{
					ChangeBehaviorGoal cbGoal = ( ChangeBehaviorGoal ) goal;
					StringBuilder sb = new StringBuilder( "change_behavior " );
					// Writes the distribution ID of the goal's index urn, not a behavior ID. That
					// urn holds behavior IDs with their weights and was registered by
					// getDistributions.
					sb.append( distIDs.get( toIndexUrn( cbGoal.getBehaviorUrn(), behaviorIDs::get ) ).intValue() );
					script.add( sb.toString() );
				}
				else if ( goal instanceof ChangeProfileGoal )
				{
					ChangeProfileGoal cpGoal = ( ChangeProfileGoal ) goal;
					StringBuilder sb = new StringBuilder( "change_profile " );
					// Same pattern for profiles: the ID is that of the urn over profile IDs built
					// from the goal.
					sb.append( distIDs.get( toIndexUrn( cpGoal.getProfileUrn(), profIDs::get ) ).intValue() );
					script.add( sb.toString() );
				}
				else
				{
					// The goal is left out of the script and the rest of the behavior is still
					// written.
					System.err.println( "Simulator Input File Invalid, Unknown goal type: " + goal.getClass().getName() );
				}
			}
			
			JSONObject obj = new JSONObject();
			obj.put( "name", beh.name );
			// The behavior color becomes an [r, g, b, a] array, or null when the behavior has
			// none.
			obj.put( "color", convertColorToJSON( beh.color ) );
			obj.put( "script", String.join( "; ", script ) );
			
			writer.println( obj.toJSONString() );
		}
		writer.println();
	}
	
	public static void writeTags( PrintWriter writer, final KB kb )
	{
		writer.println( "[tags]" );
		// Tag indices count only non-predefined tags, so the predefined field written below is
		// always false.
		int idx = 0;
		for( Tag tag : kb.getTags() )
		{
			if( tag.predefined )
				continue;
			writer.printf( "%d: ", idx++ );
			
			JSONObject obj = new JSONObject();
			obj.put( "name", tag.name );
			obj.put( "desc", tag.desc );
			obj.put( "predefined", tag.predefined );
			writer.println( obj.toJSONString() );
		}
	
		writer.println();
	}

	/**
	 * Writes goto elevator any, or the chosen elevators' indices in the elevator control list
	 * joined by ", ", e.g. goto elevator 0, 2.
	 */
	private static String writeElevatorGoal( ElevatorGoal goal, KB kb )
	{
		// Build up the goal as a string.
		final StringBuilder sb = new StringBuilder();
		
		sb.append( "goto elevator " );
		
		if ( goal.useAnyElevator() )
		{
			sb.append( "any" );
		}
		else
		{
			for ( int i = 0; i < goal.getElevators().size(); ++i )
			{
				final Elevator elevator = goal.getElevators().get(i);
				sb.append( kb.getElevatorControl().getElevators().indexOf(elevator) );
				if ( i != goal.getElevators().size() - 1 )
					sb.append(", ");
			}
		}
		
		return sb.toString();
	}

	/**
	 * One JSON object per profile in ID order; the section is omitted when there are no profiles.
	 */
	private static void writeProfiles( PrintWriter out, 
			KB kb, Collection<OccProfileSim> profs,
			Map<VehicleBody, Integer> shapeIDs, final Map<IFunction1d, Integer> funcIDs, Map<IDistributedVal<?>, Integer> distIDs, final Map<CompRestrictions, Integer> restrictions )
	{
		if ( profs.isEmpty() )
			return;
		
		out.println( "[profiles]" );
		
		// The line index matches the profile IDs because profs is the key set of the map numbered
		// in that same order.
		int i = 0;
		for ( OccProfileSim prof : profs )
		{
			out.printf( "%d: %s %n", i++,
					convertOccProfileToJson( prof, shapeIDs, funcIDs, distIDs, restrictions ).toJSONString()
					);
		}
		out.println();
	}
	
	/**
	 * Each shape line holds the ID, type=poly with height, point count and inner points, the
	 * attached agent positions, the animation type and the lateral flag. model is added only when
	 * avatar is non-null, as <shape> for an empty name. The avatar offset and origin are added
	 * only when they differ from the origin.
	 */
	public static void writeShapes( PrintWriter out, KB kb, Map<VehicleBody, Integer> shapes )
	{
		if( shapes.isEmpty() ) return;
		
		out.println( "[occshapes]" );
		for( Entry<VehicleBody, Integer> shape : shapes.entrySet() )
		{
			VehicleBody sh = shape.getKey();
			
			out.print( shape.getValue() ); // id
			out.print( ": " );
			out.print( formatBodyShape( sh ) );
			out.print( ", attachedAgentsPositions=" );
			out.print( formatAttachedPositions( sh ) );			
			out.print( ", anim=" );
			out.print( format( sh.animType ) );
			out.print( ", lateral=" );
			out.print( sh.allowLateral);
			// A null avatar omits the model field entirely, which is distinct from an empty name.
			if (sh.avatar!=null)
			{
				out.print(", model=");
				if (!sh.avatar.isEmpty())
					out.print( sh.avatar );
				else
					out.print("<shape>");
			}
			// equals is exact, so any nonzero component at all makes the offset appear.
			if (!sh.occAvatarOffset.equals( GeomConstants.PNT3D_ORIGIN ))
			{
				out.print(", occavataroffset=");
				out.print( format( sh.occAvatarOffset ) );
			}
			if (!sh.origin.equals( GeomConstants.PNT3D_ORIGIN ))
			{
				out.print(", origin=");
				out.print( format( sh.origin ) );
			}
			out.println();
		}
		out.println();
	}
	
	
	/**
	 * Builds a profile object keyed by the property-map keys. Only defined, non-default values are
	 * considered, and a value whose conversion returns null is dropped.
	 */
	private static JSONObject convertOccProfileToJson( OccProfileSim profile, Map<VehicleBody, Integer> shapes, final Map<IFunction1d, Integer> functions, Map<IDistributedVal<?>, Integer> dvMap, final Map<CompRestrictions, Integer> restrictionIDs )
	{
		JSONObject obj = new JSONObject();
		
		// Only defined, non-default and non-null values are written.
		final Map<?, ? extends Prop<?>> proptypes = OccProfileSim.PROP_TYPES_MAP;
		
		for( Entry<?, ? extends Prop<?>> e : proptypes.entrySet() )
		{
			Prop prop = e.getValue();
			final Object unch = getProfileProp( profile, prop );
			
			if ( unch == DO_NOT_WRITE )
				continue;
			
			Object finalValue = convertProfilePropToJson( prop, unch, shapes, functions, dvMap, restrictionIDs );
			
			if ( null != finalValue )
				obj.put( e.getKey(), finalValue ); // This should be unique
		}
		return obj;
	}
	
	/**
	 * Maps a property value to its JSON form. Order matters: strings pass through, functions and
	 * distributions become IDs, unit-double properties are converted to the property's default
	 * unit, plain doubles and booleans pass through, and a level fundamental becomes the fixed
	 * word fromlevelfundamental. A constant profile function becomes the ID of the function it
	 * wraps, and spacing becomes an object with type and curve. Bodies become shape IDs, the color
	 * property becomes an array, restrictions become their IDs, a null nullable value becomes the
	 * text null, and anything else returns null.
	 */
	private static <T> Object convertProfilePropToJson( Prop<T> prop, T val,
			Map<VehicleBody, Integer> shapes, Map<IFunction1d, Integer> funcIDs,
			Map<IDistributedVal<?>, Integer> dvMap, final Map<CompRestrictions, Integer> restrictions )
	{
		// A unit-double property is recognised by the property's type, not the value's, and is
		// converted with that property's default unit.
		if (val instanceof String)
			return val;
		else if ( val instanceof IFunction1d )
			return funcIDs.get( val );
		else if ( val instanceof IDistributedVal<?> )
			return dvMap.get( val );
		else if ( prop instanceof UnitDoubleOccProp )
			return ((UnitDouble)val).getValue( ((UnitDoubleOccProp)prop).defaultUnit );
		else if ( val instanceof Double )
			return ((Double)val).doubleValue();
		else if ( val instanceof Boolean )
			return ((Boolean)val).booleanValue();
		else if ( val instanceof FromLevelFundamental )
			return "fromlevelfundamental";
		else if ( val instanceof ConstProfileFunction )
			return funcIDs.get( ((ConstProfileFunction)val).function );
		else if ( val instanceof Spacing )
		{
			// Spacing is written inline as its type name plus a curve object, rather than as a
			// distribution ID.
			Spacing spacing = (Spacing)val;
			
			JSONObject o = new JSONObject();
			o.put( "type", spacing.type.toString() );
			o.put( "val", curveToJson( spacing.val ) );
			return o;
		}
		else if ( val instanceof VehicleBody )
			return shapes.get( val );
		else if (prop==OccProfileSim.PROP_COLOR)
			return convertColorToJSON((Point3f)val);
		else if (prop.key.equals(OccProfile.PROP_RESTRICTED_COMPONENTS.key) )
			return restrictions.get(val);
		else if ( val == null && prop instanceof NullableProp ) // nullable properties are written as 'null'
			return "null";	
		else
			return null;
	}
	
   /**
    * Returns [r, g, b, a] with each component in 0..1 as doubles, or null for no color; opaque
    * white gives [1.0, 1.0, 1.0, 1.0].
    */
   private static Object convertColorToJSON(Color color)
   {
	   if (color==null)
		   return null;
	   
	  float[] colorArray = new float[4];
	  
	  color.getComponents( colorArray );
	  JSONArray jsonArray = new JSONArray();

	  
      for ( float val : colorArray )
    	  jsonArray.add( (double) val );
            
      return jsonArray;
   }
  
   /**
    * Treats x, y and z as red, green and blue and always appends an alpha of 1.0.
    */
   private static Object convertColorToJSON(Point3f color)
   {
	   if (color==null)
		   return null;
	  
	  JSONArray jsonArray = new JSONArray();
      jsonArray.add( (double) color.x );
      jsonArray.add( (double) color.y );
      jsonArray.add( (double) color.z );
      jsonArray.add( 1.0 );

      return jsonArray;
   }


	
	/**
	 * Lowercase animation word for the shape line; a value that matches no case falls back to
	 * normal.
	 */
	private static String format( AnimType anim )
	{
		switch( anim )
		{
		case BED: return "bed";
		case WHEELCHAIR: return "wheelchair";
		case NORMAL: return "normal";
		default: assert( false ); return "normal";
		}
	}
	
	/**
	 * Three components separated by spaces through df, e.g. (1, 2.5, 0) gives 1.0 2.5 0.0.
	 */
	private static String format( final Tuple3d pnt )
	{
		return String.format( "%s %s %s",
				df( pnt.x ),
				df( pnt.y ),
				df( pnt.z ) );
	}
	
	/**
	 * A body 1.8 high with four inner points writes type=poly 1.8 4, followed by each point's x y
	 * z.
	 */
	private static String formatBodyShape( final VehicleBody bs )
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append( "type=" );
		final Point3d[] inner = bs.getStaticInnerPoints();
			
		sb.append( 

				String.format("poly %s %d", df(bs.height),  inner.length )
		
		);		
			
		for( Point3d pnt : inner )
		{
			sb.append( ' ' );
			sb.append( format( pnt ) );			
		}
		return sb.toString();
	}
	
	/**
	 * Writes the count first, then each attached position's x y z, so an empty list prints just 0.
	 */
	private static String formatAttachedPositions( final VehicleBody bs )
	{
		List<Point3d> attachedPoints = bs.getStaticAttachedAgentsPositions();
		
		StringBuilder sb = new StringBuilder();
		sb.append( attachedPoints.size() );
		
		for( Point3d pnt : attachedPoints )
		{
			sb.append( ' ' );
			sb.append( format( pnt ) );			
		}
				
		return sb.toString();
	}
	
	/**
	 * Each function serializes itself to JSON. Line numbers follow the collection's order, which
	 * is the ID order of the key set that is passed in.
	 */
	public static void writeFunctions( PrintWriter out, Collection<? extends IFunction1d> funcs )
	{
		if( funcs.isEmpty() )
			return;
		
		out.println( "[functions]" );
		
		int i = 0;
		for( IFunction1d func : funcs )
		{
			out.println( i++ + ": " + func.toJson().toJSONString() );
		}
		
		out.println();
	}
	
	/**
	 * Prints curves through curveToJson and urns through urnToJson, in ID order.
	 */
	public static void writeDistributions( PrintWriter out, Collection<? extends IDistributedVal<?>> dists )
	{
		if( dists.isEmpty() )
			return;
		
		out.println( "[distributions]" );
		
		int i = 0;
		for( IDistributedVal<?> dist : dists )
		{
			JSONObject o = null;
			if ( dist instanceof ICurve )
			{
				o = curveToJson( (ICurve) dist );
			}
			else if ( dist instanceof IUrn )
			{
				o = urnToJson( (IUrn<?>) dist );
			}
			else
			{
				assert(false);
			}
			out.println ( i++ + ": " + o.toJSONString() );
		}
		
		out.println();
	}
	
	/**
	 * Writes a type code plus its parameters as strings: cc with its value, logNorm and stdNorm
	 * with mean, standard deviation, minimum and maximum, and unif with minimum and maximum.
	 */
	private static JSONObject curveToJson( ICurve dist )
	{
		JSONObject o = new JSONObject(); 
		if ( dist instanceof ConstantCurve )
		{
			o.put( "type", "cc");
			o.put( "val", ((ConstantCurve) dist).getValue(null).toString() );
		}
		else if ( dist instanceof LogNormCurve )
		{
			LogNormCurve lnc = ( LogNormCurve ) dist;
			o.put( "type", "logNorm" );
			o.put( "mean", lnc.getAvg().toString() );
			o.put( "stDev", lnc.getStDev().toString() );
			o.put( "min", lnc.getMin().toString() );
			o.put( "max", lnc.getMax().toString() );
		}
		else if ( dist instanceof StdNormCurve )
		{
			StdNormCurve snc = ( StdNormCurve ) dist;
			o.put( "type", "stdNorm" );
			o.put( "mean", snc.getAvg().toString() );
			o.put( "stDev", snc.getStdDev().toString() );
			o.put( "min", snc.getMin().toString() );
			o.put( "max", snc.getMax().toString() );
		}
		else if ( dist instanceof UniformCurve )
		{
			UniformCurve uc = ( UniformCurve ) dist;
			o.put( "type", "unif" );
			o.put( "min", uc.getMin().toString() );
			o.put( "max", uc.getMax().toString() );
		}
		return o;
	}
	
	// Writes the urn as a list of {key: weight} objects plus the key type.
	public static <T> JSONObject urnToJson( IUrn<T> urn )
	{
		// Each weight becomes its own single-entry object; weights {3: 0.25, 7: 0.75} give urn
		// [{"3":0.25},{"7":0.75}] with type int.
		Map<T, Double> weights = urn.getWeights();
		
		JSONArray jsonArr = new JSONArray();
		for ( Entry<T, Double> e : weights.entrySet() )
		{
			T key = e.getKey();
			Map<Object, Double> map = new HashMap<>();
			map.put( key, e.getValue() );
			jsonArr.add( new JSONObject( map ) );
		}
		
		String type = "";
		if ( weights.isEmpty() )
			type = "";
		else
		{
			// The key type is taken from the first key alone, and an empty urn gets an empty type
			// string.
			Object next = weights.keySet().iterator().next();
			if ( next instanceof Integer )
				type = "int";
			else if ( next instanceof Boolean )
				type = "bool";
			else if ( next instanceof UnitDouble )
				type = "ud";
			else 
				type = "string";
		}
		
		JSONObject obj = new JSONObject();
		obj.put( "urn", jsonArr );
		obj.put( "type", type );
		
		return obj;
	}
	

	/**
	 * One JSON object per occupant. The profile ID is always written, and other properties go
	 * through writeOccProp, which adds them only where the occupant differs from what its profile
	 * would give. Name, id, behavior, location, both seeds, reaction time and the current-room
	 * distance penalty pass a null property and so are always written.
	 */
	public static void writeOccs( PrintWriter out, 
			final KB kb, final Map<OccProfileSim, Integer> profidMap, final Map<BehaviorSim, Integer> beids, final Map<IFunction1d, Integer> functions, final Map<VehicleBody, Integer> shapesMap, final Map<CompRestrictions, Integer> restrictionIDs )
	{
		out.println( "[occupants]" );

		int i = 0;
		for( Occupant occ : kb.getOccs() )
		{
			int bid = beids.get( occ.behavior );
			
			
			VehicleBody shape = (occ.bodyShape instanceof PolygonShape) ?
					((PolygonShape)occ.bodyShape).getVehicleBody() : null;
					
			// -1 marks a body that is not a polygon shape, for which no shape ID exists.
			int shapeID = (occ.bodyShape instanceof PolygonShape) ? shapesMap.get( shape ) : -1;
			Point3d loc = occ.loc;

			out.printf( "%d: ", i++ );
			
			JSONObject o = new JSONObject();
			// Written unconditionally, so every occupant line starts from its parent profile's ID.
			o.put( "profile", profidMap.get( occ.parentProfile ) );
			
			// Properties are only written when they differ from the occupant's profile.
			Random r = new Random();

			writeOccProp( o, r, null,						 occ, "name",								occ.name, occ.name );
			writeOccProp( o, r, null,						 occ, "id",									occ.id, occ.id ); 
			// A null avatar is written as the text <null>, but it is compared as null against the
			// profile's model.
			writeOccProp( o, r, PROP_OCCMODEL,				 occ, PROP_OCCMODEL.key,					(occ.avatar == null) ? "<null>" : occ.avatar, occ.avatar );
			writeOccProp( o, r, null,						 occ, "behavior",							bid, bid );
			writeOccProp( o, r, null,						 occ, "loc",			format(loc),			loc );
			// The sixth argument is the value written and the seventh is the value compared. Here
			// maxVel is written through ff and compared with the profile value converted to m/s.
			writeOccProp( o, r, PROP_MAXVEL,				 occ, PROP_MAXVEL.key,						ff( occ.maxVel ),						occ.maxVel, VEL_UNIT );				
			writeOccProp( o, r, PROP_VEHICLE_BODY,			 occ, PROP_VEHICLE_BODY.key,				shapeID, shape);				
			// Diameter is twice the stored radius, e.g. a radius of 0.228 writes 0.456.
			writeOccProp( o, r, PROP_DIAMETER,				 occ, PROP_DIAMETER.key,					df( 2.0 * occ.occupantRadius ),		2.0 * occ.occupantRadius,  LENGTH_UNIT );				
			writeOccProp( o, r, PROP_GEOM_DIAMETER,			 occ, PROP_GEOM_DIAMETER.key,				df( 2.0 * occ.geometryRadius ),		2.0 * occ.geometryRadius,  LENGTH_UNIT );				
			writeOccProp( o, r, PROP_HEIGHT,				 occ, PROP_HEIGHT.key,						ff( occ.height ),						occ.height,  LENGTH_UNIT );				
			// Acceleration time is the reciprocal of accelFactor, so a factor of 2 writes 0.5.
			writeOccProp( o, r, PROP_ACCEL_TIME,			 occ, PROP_ACCEL_TIME.key,					df( 1.0 / occ.accelFactor ),			1.0 / occ.accelFactor,  TIME_UNIT );				
		
			// Color is written only when the occupant's byte color differs from the profile's
			// float color converted to bytes.
			if (!sameColor( occ ))
			{
				Color3f occC = new Color3f( theUtil.toCCf( occ.visColor.x ), theUtil.toCCf( occ.visColor.y), theUtil.toCCf( occ.visColor.z ));
				writeOccProp( o, r, PROP_COLOR,	 occ, PROP_COLOR.key,	occC.toString(),  occC );				
			}
			
			// Reaction time passes a null property, so it is written for every occupant.
			writeOccProp( o, r, null,				 occ, PROP_REAC_TIME.key,					ff( occ.reacTime ),						occ.reacTime,  TIME_UNIT );
			writeOccProp( o, r, PROP_PRIORITY_LEVEL, occ, PROP_PRIORITY_LEVEL.key,				df( occ.priority ),					Double.valueOf( occ.priority ) );				
			writeOccProp( o, r, null,				 occ, "rseed",										occ.rseed, occ.rseed );
			writeOccProp( o, r, null,				 occ, "orientSeed",									occ.orientSeed, occ.orientSeed );
																									
			writeOccProp( o, r, PROP_MIN_SQUEEZE_FACTOR_CONST, occ, PROP_MIN_SQUEEZE_FACTOR_CONST.key,			ff( occ.minSqueezeFactor ),						(occ.minSqueezeFactor != 1.0f) ? occ.minSqueezeFactor : null,  Unit.ONE );
			writeOccProp( o, r, PROP_PERSIST_TIME, occ,				PROP_PERSIST_TIME.key,			ff( occ.persistTime ),					occ.persistTime, TIME_UNIT );
			writeOccProp( o, r, PROP_COLLISION_RESPONSE_TIME, occ,	PROP_COLLISION_RESPONSE_TIME.key,	ff( occ.collisionResponseTime ),	occ.collisionResponseTime, TIME_UNIT );
			// Comfort distance needs the occupant radius and seed to rebuild the profile value, so
			// it has its own helper.
			writeComfortDist ( o, r, occ); // Comfort distance		
			
			writeOccProp( o, r, PROP_SLOW_FACTOR, occ, PROP_SLOW_FACTOR.key, ff( occ.slowFactor ), occ.slowFactor, Unit.ONE);
			
			writeOccProp( o, r, PROP_ASSIST, occ, PROP_ASSIST.key, occ.reqAssistedBy + "",  occ.reqAssistedBy);
			writeOccProp( o, r, PROP_REQUIRES_ASSISTANCE, occ, PROP_REQUIRES_ASSISTANCE.key, occ.requiresAssistance + "",  occ.requiresAssistance);
			writeOccProp( o, r, PROP_OBEY_ONEWAY_DOORS, occ, PROP_OBEY_ONEWAY_DOORS.key, occ.obeyOnewayDoors + "",  occ.obeyOnewayDoors);
			writeOccProp( o, r, PROP_WALK_ON_ESCALATORS, occ, PROP_WALK_ON_ESCALATORS.key,  occ.walkOnMovingTerrain + "", occ.walkOnMovingTerrain);
			writeOccProp( o, r, PROP_LOCAL_QUEUE_TIME_FACTOR, occ, PROP_LOCAL_QUEUE_TIME_FACTOR.key,  df( occ.localQueueTimeFactor ), Double.valueOf( occ.localQueueTimeFactor ), Unit.ONE);
			writeOccProp( o, r, PROP_LOCAL_TRAVEL_TIME_FACTOR, occ, PROP_LOCAL_TRAVEL_TIME_FACTOR.key,  df( occ.localTravelTimeFactor ), Double.valueOf( occ.localTravelTimeFactor ), Unit.ONE);
			writeOccProp( o, r, PROP_TAIL_TIME_FACTOR, occ, PROP_TAIL_TIME_FACTOR.key,  df( occ.tailTimeFactor ), Double.valueOf( occ.tailTimeFactor ), Unit.ONE );
			writeOccProp( o, r, PROP_CURR_DOOR_PREF, occ, PROP_CURR_DOOR_PREF.key,  df( occ.currDoorFactor ), Double.valueOf( occ.currDoorFactor ), Unit.ONE );
			writeOccProp( o, r, null,		 occ, PROP_CURRENT_ROOM_DIST_PENALTY.key,  df( occ.distTravelledFactor ), Double.valueOf( occ.distTravelledFactor ), LENGTH_UNIT );
			// Write the boundary layer
			writeOccProp( o, r, PROP_BOUNDARY_LAYER, occ, PROP_BOUNDARY_LAYER.key,  ff( occ.boundaryLayer ), occ.boundaryLayer, LENGTH_UNIT );
			// Write print extra output
			writeOccProp( o, r, PROP_PRINT_EXTRA_OUTPUT, occ, PROP_PRINT_EXTRA_OUTPUT.key,  occ.outputTimeHistory, occ.outputTimeHistory, Unit.ONE );
			
			// The functions below are only written if they differ from the parent profile.
			
			if( !occ.parentProfile.getProperty( PROP_FUNDAMENTAL ).equals( occ.fundamental ) )
				writeOccProp( o, r, null,	 occ, PROP_FUNDAMENTAL.key,
					functions.get( occ.fundamental ), null );
			
			// These function properties pass a null Prop, so writeOccProp always writes them. The
			// surrounding equals test limits them to occupants whose function differs from the
			// profile's.
			if( !occ.parentProfile.getProperty( PROP_STAIR_SPEED_UP ).equals( occ.stairSpeed.upSpeed ) )
				writeOccProp( o, r, null,	 occ, PROP_STAIR_SPEED_UP.key,
						functions.get(occ.stairSpeed.upSpeed), null );

			// Fundamentals are compared after apply(parentProfile), the same resolution
			// getFunctions used when giving them IDs.
			if( !occ.parentProfile.getProperty( PROP_STAIR_FUNDAMENTAL_UP ).apply(occ.parentProfile).equals( occ.stairSpeed.upFundamental ) )
				writeOccProp( o, r, null,	 occ, PROP_STAIR_FUNDAMENTAL_UP.key,
						functions.get(occ.stairSpeed.upFundamental), null );
	

			if( !occ.parentProfile.getProperty( PROP_STAIR_SPEED_DOWN  ).equals( occ.stairSpeed.downSpeed ) )
				writeOccProp( o, r, null,	 occ, PROP_STAIR_SPEED_DOWN.key,
						functions.get(occ.stairSpeed.downSpeed), null );

			if( !occ.parentProfile.getProperty( PROP_STAIR_FUNDAMENTAL_DOWN ).apply(occ.parentProfile).equals( occ.stairSpeed.downFundamental ) )
				writeOccProp( o, r, null,	 occ, PROP_STAIR_FUNDAMENTAL_DOWN.key,
						functions.get(occ.stairSpeed.downFundamental), null );

			if( !occ.parentProfile.getProperty( PROP_RAMP_SPEED_UP ).equals( occ.rampSpeed.upSpeed ) )
				writeOccProp( o, r, null,	 occ, PROP_RAMP_SPEED_UP.key,
						functions.get(occ.rampSpeed.upSpeed), null );

			if( !occ.parentProfile.getProperty( PROP_RAMP_FUNDAMENTAL_UP ).apply(occ.parentProfile).equals( occ.rampSpeed.upFundamental ) )
				writeOccProp( o, r, null,	 occ, PROP_RAMP_FUNDAMENTAL_UP.key,
						functions.get(occ.rampSpeed.upFundamental), null );

			if( !occ.parentProfile.getProperty( PROP_RAMP_SPEED_DOWN ).equals( occ.rampSpeed.downSpeed ) )
				writeOccProp( o, r, null,	 occ, PROP_RAMP_SPEED_DOWN.key,
						functions.get(occ.rampSpeed.downSpeed), null );

			if( !occ.parentProfile.getProperty( PROP_RAMP_FUNDAMENTAL_DOWN ).apply(occ.parentProfile).equals( occ.rampSpeed.downFundamental ) )
				writeOccProp( o, r, null,	 occ, PROP_RAMP_FUNDAMENTAL_DOWN.key,
						functions.get(occ.rampSpeed.downFundamental), null );

			// Convert the orientation to radians
			double atan2 = Trig.angle( new Vector3d( 1, 0, 0 ), occ.orient );
			// The angle from the x axis can be negative, so it is shifted into 0..2π; -π/2 becomes
			// 3π/2, which is then compared in radians with the profile orientation.
			if( atan2 < 0 )
			{
				atan2 += 2 * Math.PI;
			}
			// The written value is the orientation vector as x y z, while the compared value is
			// the angle.
			writeOccProp( o, r, PROP_INIT_ORIENT, occ, PROP_INIT_ORIENT.key,
					format( occ.orient ), atan2, SI.RADIAN );
			
			writeOccProp( o, r, PROP_RESTRICTED_COMPONENTS, occ, PROP_RESTRICTED_COMPONENTS.key, restrictionIDs.get( occ.compRestrictions ), occ.compRestrictions );
			
			writeOccProp( o, r, PROP_ELEVATOR_WAIT_TIME, occ, PROP_ELEVATOR_WAIT_TIME.key, df( occ.elevatorWaitTime.maxWaitTime ), Double.valueOf( occ.elevatorWaitTime.maxWaitTime ), SI.SECOND );

			out.println( o.toJSONString() );
		}
		
		out.println();
	}
	
	/**
	 * Converts the profile's float RGB to bytes with toCCb and compares it with the occupant's
	 * byte color, so differences finer than one byte step count as the same color.
	 */
	private static boolean sameColor( Occupant occ )
	{
		Point3f ccsf = occ.parentProfile.getProperty( PROP_COLOR );
		Color3b profileCol = new Color3b( theUtil.toCCb(ccsf.x), theUtil.toCCb( ccsf.y ), theUtil.toCCb( ccsf.z ) );

		return profileCol.equals( occ.visColor );
	}

	private static void writeOccProp( JSONObject o,
					   Random r,
					   Prop<?> property,
					   Occupant occ,
					   String key,
					   Object occValue,
					   Object profileValue )
	{
		writeOccProp( o, r, property, occ, key, occValue, profileValue, null );
	}
	
	/**
	 * Recomputes the comfort distance the profile would give for this occupant's radius and rseed,
	 * and writes comfortDist only if the occupant's value differs.
	 */
	private static void writeComfortDist( JSONObject o, Random r, Occupant occ )
	{
		OccProfileSim profile = occ.parentProfile;
			
		UnitDouble occPropValue = new UnitDouble( occ.occupantRadius, SI.METER );
		UnitDouble profAVal = profile.getComfortDistance( r, occ.rseed, occPropValue );

		// Both sides are compared as floats, so a difference that only exists in double precision
		// does not write the field.
		if ( (float) profAVal.get( SI.METER ) == occ.comfortDist )
			return;
		
		o.put( "comfortDist", ff(occ.comfortDist) );
	}
	
	/**
	 * Decides whether key goes into the occupant object. With a null property it always writes.
	 * Otherwise it takes the profile value, converts unit doubles to unit (or unitless), then
	 * compares: both null skips, one null writes, two doubles differ beyond 1e-6, bodies use
	 * equals, and anything else compares toString. A profile queue factor of 1.0 against an
	 * occupant's 1.0000004 writes nothing.
	 */
	private static void writeOccProp(
			JSONObject o,
			Random r,
			Prop property, // If property is null, will always write out value
			Occupant occ,
			String key,
			Object occValue,
			Object profileValue,
			Unit unit ) 
	{
		OccProfileSim profile = occ.parentProfile;
		boolean addproperty = false;

		// No profile property to compare against, so always write
		if (property == null)
		{
			addproperty = true;
		}
		else
		{
			Object pvalue;
		
			// Distributed properties are sampled by getDistVal using r and the occupant's own seed
			// for that property, rather than read as a fixed value.
			if( property.isDistributed() )
			{
				// Take value from the random number generator
				pvalue = profile.getDistVal( property, r, occ.getSeed(property) );
			}
			else
			{
				pvalue = profile.getProperty( property );
			}
		
			// Spacing values are resolved to a concrete value with the occupant's rseed before
			// comparing.
			if (pvalue instanceof Spacing)
				pvalue = profile.getSpacingVal( r, occ.rseed );
		
			if (pvalue instanceof UnitDouble)
				pvalue = (unit != null) ?
					((UnitDouble)pvalue).getValue( unit ) :
					((UnitDouble)pvalue).getValueNoUnit();
		
			if ( (pvalue == null) && (profileValue == null))
			{
				addproperty = false; // Both are null
			}
			else if ( (pvalue == null) && profileValue != null) 
			{
				addproperty = true; // Something bad has happened
			}
			else if ( pvalue != null && (profileValue == null)) 
			{
				addproperty = true; // Something bad has happened
			}
			else if (pvalue == null)
			{
				addproperty = true;
			}
			else if (pvalue instanceof Double && profileValue instanceof Double)
			{
				// Only two Double values get the 1e-6 tolerance; Float values fall through to the
				// text comparison below.
				addproperty = !theUtil.eq( (double) pvalue, (double) profileValue, 1e-6 );
			}
			else if (pvalue instanceof VehicleBody && profileValue instanceof VehicleBody)
			{
				addproperty = !((VehicleBody) pvalue).equals( profileValue );
			}
			else
			{
				// Text comparison, e.g. Boolean true against the string true counts as equal.
				addproperty = !pvalue.toString().equals( profileValue.toString() );
			}
		}

		// Now write the property out if it differs from the profile value
		
		if (addproperty)
			o.put( key, occValue );
	}

	/**
	 * Team names must contain no spaces in the output, so 'Team One' becomes Team_One and a null
	 * name becomes NA.
	 */
	private static String writeAETeamName( String teamName )
	{
		// Teams without a name are written as "NA"; spaces are replaced with '_'.
		
		if( null == teamName )
		{
			return "NA";
		}
		
		return teamName.replace( " ", "_" );
	}

	/**
	 * Numbers assistance teams in first-use order by scanning deep-flattened behaviors of sources
	 * and then of occupants. Teams are found through WaitForAssistanceGoal and
	 * AssistOccupantsGoal. Identity keys mean distinct team objects always get distinct IDs.
	 */
	private static Map<AssistedEvacTeam, Integer> getAETeams( KB kb )
	{
		// Maps teams to index
		final LinkedIdentityHashMap<AssistedEvacTeam, Integer> TMap = new LinkedIdentityHashMap<AssistedEvacTeam, Integer>();
		
		// <<Consumer>> that adds a team to the map if not already present.
		Consumer<AssistedEvacTeam> addTeamIfNecessary = new Consumer<AssistedEvacTeam>() 
		{
			@Override
			public void accept( AssistedEvacTeam t )
			{
				TMap.putIfAbsent( t, TMap.size() );
			}
		};
		
		// Finds all WaitForAssistanceGoal and AssistOccupantsGoal goals,
		// and adds their teams to TMap if necessary.
		final Consumer<Collection<IGoal>> getTeamsHelp = (colE) ->
		{
			for ( IGoal ig : colE )
			{
				if ( ig instanceof WaitForAssistanceGoal )
				{
					WaitForAssistanceGoal wg = ( WaitForAssistanceGoal ) ig;
					for ( AssistedEvacTeam aet : wg.teams )
					{
						addTeamIfNecessary.accept( aet );
					}
				}
				else if ( ig instanceof AssistOccupantsGoal )
				{
					AssistOccupantsGoal ao = ( AssistOccupantsGoal ) ig;
					addTeamIfNecessary.accept( ao.team );
				}
			}
		};
		
		// Iterate over all goals of sources and occupants
		for( OccSource src : kb.getOccSources() )
		{
			// deepFlatten is used so that teams inside nested goals are found as well.
			for( BehaviorSim beh : src.getBehaviors() )
			{
				getTeamsHelp.accept( beh.deepFlatten() );
			}
		}
		
		for( Occupant occ : kb.getOccs() )
		{
			getTeamsHelp.accept( occ.behavior.deepFlatten() );
		}
		
		return TMap;
	}

	/**
	 * Each line holds the ID, goals= with the client occupant IDs joined by '|', and name= with
	 * the team name, e.g. 0: goals=12|5,name=Team_A.
	 */
	public static void writeAssistedEvacTeams( PrintWriter out, Map<AssistedEvacTeam, Integer> teamIDs )
	{
		if ( teamIDs.isEmpty() )
			return;
		
		out.println( "[assisted-evac-teams]" );
		for( Entry<AssistedEvacTeam, Integer> team : teamIDs.entrySet() )
		{
			AssistedEvacTeam aet = team.getKey();
			out.printf( "%d: goals=%s,name=%s%n", team.getValue(), writeAEOccIDs( aet ), writeAETeamName( aet.teamName ) );
		}
		out.println();
	}

	/**
	 * One JSON object per source: name, flowrate function ID, distribution IDs of the profile and
	 * behavior index urns, bounds min and max as strings, and the flowrate enforcement flag. The
	 * component node ID and the group-template urn ID are added when present.
	 */
	private static void writeOccSources( PrintWriter out,
			KB kb,
			Map<OccProfileSim, Integer> profids,
			Map<BehaviorSim, Integer> beids,
			Map<IFunction1d, Integer> functionIDs,
			Map<ANode, Integer> nodeIDs,
			Map<IDistributedVal<?>, Integer> distIDs )
	{
		if( kb.getOccSources().isEmpty() )
			return;

		out.println( "[occupant-sources]" );
		
		int id = 0;
		for( OccSource src : kb.getOccSources() )
		{
			JSONObject o = new JSONObject();
			o.put( "name", src.getName() );
			o.put( "flowrate", functionIDs.get( src.getFlowrate() ) );
			// Rebuilds the same index urn that getDistributions stored and looks up its ID.
			o.put( "profiles", distIDs.get( toIndexUrn( src.getProfileUrn(), profids::get ) ) );
			o.put( "behaviors", distIDs.get( toIndexUrn( src.getBehaviorUrn(), beids::get ) ) );
			JSONObject bounds = new JSONObject();
			bounds.put( "min", src.getBounds().getMin().toString() );
			bounds.put( "max", src.getBounds().getMax().toString() );
			o.put( "bounds", bounds );
			o.put( "enforceFlowrate", src.isEnforceFlowrate() );
			if( null != src.getComponent() )
			{
				o.put( "component", nodeIDs.get( src.getComponent() ) );
			}
			
			if( null != src.getGroupUrn() )
				o.put( "groupTemplates", distIDs.get( toIndexUrn( src.getGroupUrn(), OccGroupType::getID ) ) );

			out.printf( "%d: %s %n", id++, o.toJSONString() );
		}
		out.println();
	}
	
	/**
	 * Writes concrete groups under [groups] and group types under [group-templates], each numbered
	 * from 0 by the counter that groupWriteFunc returns. Shared fields come first. Types add group
	 * sizes as distribution IDs and per-profile entries; groups add member and leader occupant
	 * ids.
	 */
	private static void writeOccGroups( PrintWriter out,
			KB kb,
			Map<OccProfileSim, Integer> profids,
			Map<BehaviorSim, Integer> beids,
			Map<IDistributedVal<?>, Integer> distIDs )
	{
		// Writes one group and returns the next id.
		BiFunction<IOccGroup, Integer, Integer> groupWriteFunc = (g, id) ->
		{
			// The lambda cannot modify the caller's counter, so it returns the next ID for the
			// loop to store.
			Integer nextId = id + 1;
			
			JSONObject o = new JSONObject();
			o.put( "maxDistance", g.getMaxDistance() );
			o.put( "slowdownTime", g.getSlowdownTime() );
			o.put( "requiresLeader", g.requiresLeader() );			
			o.put( "color", convertColorToJSON(g.getColor()) );
			if (g instanceof OccGroupType)
			{
				if (((OccGroupType) g).allowSmallerGroups)
				{
					o.put( "minNumberOfMembers", distIDs.get(((OccGroupType) g).minNumberOfMembers));
				}
				o.put( "prefNumberOfMembers", distIDs.get(((OccGroupType) g).prefNumberOfMembers));
				
				o.put( "allowSmallerGroups", ((OccGroupType) g).allowSmallerGroups );
				boolean exactDistCalc = ((OccGroupType) g).useExactDistCalc;
				o.put( "exactDistanceCalculation", exactDistCalc);
				
				// The height multiplier is written only when exact distance calculation is off.
				if (!exactDistCalc)
				{
					o.put( "heightMultiplier", ((OccGroupType) g).heightMultiplier );
				}
				
				boolean hasProfiles = ((OccGroupType) g).profileMap!=null;
				o.put( "specifyProfiles", hasProfiles );
				OccProfileSim leadProfile = ((OccGroupType) g).leaderProfile;
				if (leadProfile != null)
				{
					assert( profids.containsKey( leadProfile ) );
					o.put( "leaderProfile", profids.get( leadProfile ) );
				}
				o.put( "restrictRoom", ((OccGroupType) g).restrictRoom);
				o.put( "ungrouped", ((OccGroupType) g).isNoGroupType);
				if (hasProfiles)
				{
					JSONArray jArr = new JSONArray(); 
					for (OccProfileSim prof : ((OccGroupType) g).profileMap.keySet() )
					{
						// Occ profile must have been rejected (error)
						if ( !profids.containsKey( prof ))
							continue;
						
						int profID = profids.get( prof );

						// Skip profiles whose preferred number of members is a constant zero
						ICurve pCurve = ((OccGroupType) g).profileMap.get(prof).prefNumberOfMembers;
						
						// Profiles whose preferred size is a constant zero are left out, so a
						// ConstantCurve of 0 contributes no entry.
						if ( ( pCurve instanceof ConstantCurve && pCurve.getAvg().get( Unit.ONE ) == 0) )
							continue;
						int prefDistID = distIDs.get(pCurve);											

						boolean sgroups = ((OccGroupType) g).profileMap.get(prof).allowSmallerGroups;
						// The minimum size ID is looked up only when smaller groups are allowed,
						// the same case in which getDistributions registered it.
						Integer mindist = (sgroups) ?
								distIDs.get( ((OccGroupType) g).profileMap.get(prof).minNumberOfMembers) : null;
						
						JSONObject mapEntry = new JSONObject();
						mapEntry.put( "profile", profID );
						mapEntry.put( "prefNumberOfMembers", prefDistID );
						mapEntry.put( "allowSmallerGroups", sgroups );
						if (mindist != null)
							mapEntry.put( "minNumberOfMembers", mindist );
						
						jArr.add( mapEntry );
					}
					
					o.put( "profiles", jArr );
				}
			}
			else if (g instanceof OccGroup)
			{
				if (((OccGroup) g).templateColor != null)
					o.put( "templateColor",  convertColorToJSON(((OccGroup) g).templateColor ) );
				
				if (((OccGroup) g).getInitOccs() != null)
				{
					JSONArray jArr = new JSONArray(); 
				
					for (Occupant initOcc : ((OccGroup) g).getInitOccs() )
						jArr.add(initOcc.id);
					o.put( "members", jArr );
				}
				
				if (((OccGroup) g).getInitLeader() != null)
					o.put( "leader", ((OccGroup) g).getInitLeader().id);
			}
			// The line index is the running counter, which restarts at 0 in each section.
			out.printf( "%d: %s %n", id, o.toJSONString() );
			
			return nextId;
		};

		
		// Groups
		if( !kb.getOccupantGroups().isEmpty() )
		{
			out.println( "[groups]" );
			
			int id = 0;
			for( OccGroup g : kb.getOccupantGroups() )
			{
				id = groupWriteFunc.apply( g, id );
			}
			out.println();
		}
		
		// Group types
		if( !kb.getOccupantGroupTypes().isEmpty() )
		{
			out.println( "[group-templates]" );
			
			int id = 0;
			for( OccGroupType g : kb.getOccupantGroupTypes() )
			{
				id = groupWriteFunc.apply( g, id );
			}
			out.println();
		}
	}

	/**
	 * Writes each counter's ID and current value; the section is omitted when no goal uses a
	 * counter.
	 */
	private static void writeCounters( PrintWriter out, Map<Counter, Integer> counterMap )
	{
		// Nothing to write
		if( counterMap.isEmpty() )
			return;
		
		out.println( "[counters]" );

		for( Entry<Counter, Integer> e : counterMap.entrySet() )
		{
			out.printf( "%d: %s%n", e.getValue(), e.getKey().value.toString() );
		}
		out.println();		
	}

	// Returns a String representing the Occ ids for
 	// all clients of the provided team, ordered by
	// clientOrder.
	private static String writeAEOccIDs( AssistedEvacTeam team )
	{
		StringBuilder sb = new StringBuilder();
		if ( team.clientOrder.isEmpty() )
		{
			sb.append( "NA" );
			return sb.toString();
		}
		else
		{
			// Sort the team's client order by placing the occ id in the array
			// at the index of its desired position
			int[] ids = new int[team.clientOrder.size()];
			// clientOrder maps an occupant id to its position, so ids[position] = id; {12 at 1, 5
			// at 0} gives 5|12. Positions must run from 0 to size-1.
			for ( Entry<Integer, Integer> e : team.clientOrder.entrySet() )
			{
				ids[e.getValue()] = e.getKey();
			}
			
			// Write each occ id to the output (id | id | ... | id_N)
			for ( int i = 0; i < ids.length; ++i )
			{
				sb.append( ids[i] );
				if ( i != (ids.length - 1) )
					sb.append( "|" );
			}
			
			return sb.toString();
		}		
	}

	/**
	 * Numbers component restriction objects by identity. For each occupant it takes its own
	 * restrictions, then those of profiles targeted by ChangeProfile goals in its behavior; then
	 * it takes source profiles and their behaviors. vBehaviors makes sure each behavior is
	 * explored only once, even when it is shared.
	 */
	private static Map<CompRestrictions, Integer> getCompRestrictions( KB kb )
	{
		final Map<CompRestrictions, Integer> map = new LinkedIdentityHashMap<CompRestrictions, Integer>();
		
		// Search a behavior for any ChangeProfile goals
		// and memorize their CompRestriction objects.
		final IdentityHashSet<BehaviorSim> vBehaviors = new IdentityHashSet<BehaviorSim>();
		final Consumer<BehaviorSim> exploreBehavior = (b) ->
		{
			// IdentityHashSet.add returning false means the behavior was already explored, which
			// also stops repeated work on shared behaviors.
			if ( !vBehaviors.add( b ) ) return; // already explored

			for ( ChangeProfileGoal cpgoal : b.deepFlatten( ChangeProfileGoal.class ) )
			{
				cpgoal.getAllTargetProfiles().forEach(
						(p) -> map.putIfAbsent( p.getProperty( OccProfileSim.PROP_RESTRICTED_COMPONENTS ), map.size() ) );
			}
		};
		
		// Any occ profiles associated with an occ
		for( Occupant o : kb.getOccs() )
		{
			// The occupant's own restrictions come first, so they get lower IDs than any that are
			// reached only through its behavior.
			map.putIfAbsent( o.compRestrictions, map.size() );
			
			// Explore the occ's behavior tree for other restrictions
			exploreBehavior.accept( o.behavior );
		}
		
		// Any occ profiles associated with an occ source
		for ( OccSource src : kb.getOccSources() )
		{
			src.getProfiles().forEach(
					(p) -> map.putIfAbsent( p.getProperty( OccProfileSim.PROP_RESTRICTED_COMPONENTS ), map.size() ) );
			src.getBehaviors().forEach( exploreBehavior );
		}
		
		return map;
	}

	/**
	 * Each restriction line holds its ID, the node IDs of its components, reject or accept, and
	 * the elevators-from-behavior flag.
	 */
	private static void writeCompRestrictions( PrintWriter out, Map<CompRestrictions, Integer> restrictions, Map<ANode, Integer> nodeMap )
	{
		if ( restrictions.isEmpty() ) return;
		
		out.println( "[component-restrictions]" );
		
		for ( CompRestrictions c : restrictions.keySet() )
		{
			JSONObject obj = new JSONObject();
			JSONArray compList = new JSONArray();
			for ( ANode n : c.nodes )
			{
				compList.add( nodeMap.get( n ) );
			}
			obj.put( "components", compList );
			obj.put( "action", (c.reject) ? "reject" : "accept" );
			obj.put( "elevators-from-behavior", c.elevatorsFromBehavior );
			
			out.printf( "%d: %s %n", restrictions.get( c ), obj.toJSONString() );
		}
		
		out.println();
	}

	/**
	 * Unordered vertex pair used as a map key; the constructor orders the indices so that (7, 3)
	 * and (3, 7) become equal keys.
	 */
	private static class UEdge
	{
		public final int i1, i2;
		
		public UEdge( int v1, int v2 )
		{
			i1 = Math.min( v1, v2 );
			i2 = Math.max( v1,  v2 );
		}
		
		/**
		 * i1 + i2 is the same for equal pairs, so it agrees with equals; different pairs with the
		 * same sum just share a bucket.
		 */
		@Override public int hashCode() { return i1 + i2; }
		@Override public boolean equals( Object o )
		{
			if( o == this )
				return true;
			else if( o == null )
				return false;
			else if( o.getClass() != this.getClass() )
				return false;
			
			UEdge e = (UEdge)o;
			return e.i1 == i1 && e.i2 == i2;
		}
	}
	
	/**
	 * Maps terrain to open, stair or ramp, checked in that order.
	 */
	private static String getTypeStr( Terrain terrain )
	{
		if ( terrain.isOpen() )
		{
			return "open";
		}
		else if ( terrain.isStair() )
		{
			return "stair";
		}
		else if ( terrain.isRamp() )
		{
			return "ramp";
		}
		else
		{
			assert(false);
			return null;
		}
	}
	
	/**
	 * Builds a new urn with the same weights, keyed by each object's index from indexOf. Profiles
	 * P and Q weighted 0.3 and 0.7 with IDs 2 and 0 give {2: 0.3, 0: 0.7}, in the original urn's
	 * order.
	 */
	public static <T> IUrn<Integer> toIndexUrn(
			IUrn<T> urn, Function<T, Integer> indexOf )
	{
		final Map<T, Double> weights =  urn.getWeights();
		
		final LinkedIdentityHashMap<Integer, Double> nWeights =
			new LinkedIdentityHashMap<Integer, Double>();

		weights.forEach( (obj, weight) ->
			{
				nWeights.put( indexOf.apply( obj ), weight );
			} );

		return UrnUtil.<Integer>newUrn( nWeights );
	}
}
