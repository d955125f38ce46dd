/*
 * Turns imported BIM geometry into egress components (rooms, stairs and doors) for the Merlin
 * model. The action enables itself from the selection or the scene and checks for floor-type
 * objects. It shows a properties dialog, extracts under the read lock, and commits the result
 * under the write lock inside one undo step. Extraction builds a single nmt Model: it adds
 * walkable faces with one face group per imported object, subtracts overhead obstructions within
 * head height, drops small regions and faces buried in solids, then closes gaps. Stairs are found
 * from stepped boundary edges and doors from boxes cut around door geometry, and the remaining
 * faces are split into named rooms. Group numbers carry state between the stages: 0 marks outside,
 * 1 marks boundary, ids from 100 mark imported objects and door boxes, and Integer.MAX_VALUE marks
 * edges made by subtraction.
 */
package merlin.actions.floorextract;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CloseGapsAction;
import merlin.actions.SelectionObserver;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.INameGenerator;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.RestorableProperties;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.RoomUtil;
import merlin.geom.StrutUtil;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import results.nativebuffered.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.Elements.Orient;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AEventRec;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuadConsumer;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TieBreaker;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.mtproc.MTListProcessorPool;
import thunderheadeng.util.mtproc.MTProcessor;
import thunderheadeng.util.mtproc.MTProcessor.IProc;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * ACTION: Extracts a model description from imported BIM objects (e.g. floors)
 *
 */
public class GenerateModelFromBIM extends AMerlinOp implements IEventObserver {
	/**
	 * Two instances back the two menu entries. The context one acts on selected ImportedGeom
	 * objects and re-checks on selection changes. The global one acts on every ImportedGeom in the
	 * scene and re-checks when scene events modify ImportedGeom channels.
	 */
	public static UIHook UI_HOOK_CONTEXT
			= new UIHook(new GenerateModelFromBIM(true), Intl.intl("Generate Model from BIM Selection..."));
	public static UIHook UI_HOOK_GLOBAL
			= new UIHook(new GenerateModelFromBIM(false), Intl.intl("Generate Model from BIM..."));
	static {
		UI_HOOK_CONTEXT.setShortDesc(Intl.intl("Generates model elements from selected BIM objects (e.g. rooms, doors, stairs)"));
		UI_HOOK_GLOBAL.setShortDesc(Intl.intl("Generates model elements from all imported BIM objects (e.g. rooms, doors, stairs)"));
	}

	/**
	 * Property keys with their defaults, read through ExtractProps from the RestorableProperties
	 * the dialog returns. MAX_SLOPE is compared with getSlopeRad, the angle between a face normal
	 * and straight up or straight down, so 45 degrees admits ramps up to that pitch.
	 */
	public static final Prop<UnitDouble> MAX_SLOPE = new Prop<>("MAX_SLOPE", new UnitDouble(45.0, NonSI.DEGREE_ANGLE));
	public static final Prop<Boolean> SLOPE_INCLUSIVE = new Prop<>("SLOPE_INCLUSIVE", false);
	/**
	 * Passed unchanged as the option flags of every geomLocation locator find call in this class.
	 */
	public static final Prop<Integer> SEARCH_OPTIONS = new Prop<>("SEARCH_OPTIONS", 3);
	public static final Prop<UnitDouble> HEAD_HEIGHT = new Prop<>("HEAD_HEIGHT", new UnitDouble(1.8, SI.METER));
	public static final Prop<UnitDouble> MIN_COMP_WIDTH = new Prop<>("MIN_COMP_WIDTH", new UnitDouble(0.5, SI.METER));
	public static final Prop<Boolean> CLOSE_GAPS = new Prop<>("CLOSE_GAPS", true);
	public static final Prop<UnitDouble> CLOSE_GAP_TOLERANCE = new Prop<>("CLOSE_GAP_TOLERANCE", new UnitDouble(0.15, SI.METER));
	public static final Prop<Boolean> NAME_FROM_IMPORTED_GEOM = new Prop<>("NAME_FROM_IMPORTED_GEOM", true);
	public static final Prop<Boolean> EXTRACT_STAIRS = new Prop<>("EXTRACT_STAIRS", true);
	/**
	 * MAX_STAIR_RISER bounds the height difference between neighbouring step edges.
	 * MAX_STAIR_TREAD_GAP bounds their horizontal distance along the edge normal, and
	 * getExtraStairEdges also uses both values to size its search box.
	 */
	public static final Prop<UnitDouble> MAX_STAIR_RISER = new Prop<>("MAX_STAIR_RISER", new UnitDouble(0.4, SI.METER));
	public static final Prop<UnitDouble> MAX_STAIR_TREAD_GAP = new Prop<>("MAX_STAIR_TREAD_GAP", new UnitDouble(0.1, SI.METER));
	public static final Prop<Boolean> EXTRACT_DOORS = new Prop<>("EXTRACT_DOORS", true);
	public static final Prop<Boolean> DEL_SMALL_ROOMS = new Prop<>("DEL_SMALL_ROOMS", true);
	public static final Prop<Boolean> DEL_ROOMS_IN_SOLIDS = new Prop<>("DEL_ROOMS_IN_SOLIDS", true);
	/**
	 * The default area is the gap tolerance squared: 0.15 m x 0.15 m = 0.0225 m². removeSmallRooms
	 * deletes connected face regions whose total area is at or below this.
	 */
	public static final Prop<UnitDouble> MIN_ROOM_AREA = new Prop<>("MIN_ROOM_AREA", CLOSE_GAP_TOLERANCE.defVal.multiply(CLOSE_GAP_TOLERANCE.defVal));
	public static final Prop<Boolean> EXTRACT_ONLY_TOPS_OF_SOLIDS = new Prop<>("EXTRACT_ONLY_TOPS_OF_SOLIDS", true);

	/**
	 * Fixed at construction and chooses between selection scope and whole-scene scope in sync and
	 * run.
	 */
	private final boolean d_context;
	/**
	 * Shared across runs. reset() is called at the start of each run, and the steps are counted
	 * against Progress.d_totalSteps.
	 */
	private final Progress d_progress = new Progress();

	/**
	 * Used as the key comparator of the per-face TreeMap in subtractObstructions, where each
	 * nearby obstruction is keyed by its bounding-box plan area.
	 */
	private static final Comparator<Double> s_areaComp = new TieBreaker<Double>((a, b) -> (a.compareTo(b)));

	/**
	 * Registers for selection or data events to match the mode, then sets the enabled state once
	 * so the menu entry is correct before any event arrives.
	 */
	public GenerateModelFromBIM(boolean context) {
		d_context = context;
		if (d_context) {
			SelectionObserver.add(this, ImportedGeom.class);
		} else {
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}
		sync();
	}

	/**
	 * In context mode every notification re-syncs, since it comes from the selection observer. In
	 * global mode it re-syncs only if a record on an ImportedGeom channel reports isModified.
	 */
	@Override
	public void update(Events events) {
		if (d_context) {
			sync();
		} else {
			if (events.getAffectedChannels(ImportedGeom.class).stream().anyMatch(AEventRec::isModified)) {
				sync();
			}
		}
	}

	/**
	 * Enables the action when any ImportedGeom is in scope, whatever its import type. run performs
	 * the stricter floor-type check and warns the user when none matches.
	 */
	private void sync() {
		MerlinData md = MerlinApp.getApp().getData();
		if (!d_context) {
			setEnabled(!md.sceneGeom.flatten(ImportedGeom.class).isEmpty());
		} else {
			setEnabled(!md.selection.flatten(ImportedGeom.class).isEmpty());
		}
	}

	/**
	 * @return -  predicate for matching import types for finding the floor
	 */
	private static Predicate<ImportType> getFloorTypeFilter() {
		// Walkable surface types are stair, escalator, floor, ramp and moving walkway. Every other
		// type, including DOOR, returns false, and run adds doors separately through geomFilter.
		return type -> {
			switch (type) {
				case STAIR:
				case ESCALATOR:
				case FLOOR:
				case RAMP:
				case MOVING_WALKWAY:
					return true;
				default:
					return false;
			}
		};
	}

	/**
	 * @return -  predicate for matching imported geometry for finding the floor
	 *   Uses getFloorTypeFilter()
	 */
	private static Predicate<ImportedGeom> getFloorFilter() {
		Predicate<ImportType> typeFilt = getFloorTypeFilter();
		return (geom) -> typeFilt.test(geom.getImportedType());
	}

	protected TaskProgress getProgress() {
		return d_progress.d_progress;
	}

	protected void checkCancelled() throws CancellationException {
		d_progress.d_progress.check();
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		Collection<? extends ImportedGeom> geoms = Collections.emptyList();
		RestorableProperties newProps;

		md.beginRead();

		try {
			// make sure there is imported geometry to extract from
			{
				boolean hasFloor;
				Predicate<ImportedGeom> floorFilter = getFloorFilter();
				if (!d_context) {
					hasFloor = !md.sceneGeom.flatten(ImportedGeom.class, floorFilter).isEmpty();
				} else {
					hasFloor = !md.selection.flatten(ImportedGeom.class, floorFilter).isEmpty();
				}
				// With no floor-type object, a warning lists the accepted type names
				// alphabetically, one per HTML line, and the method returns. The finally block
				// still releases the read lock.
				if (!hasFloor) {
					// error: no valid imported geom objects
					String typesList = String.join("<br>", Stream.of(ImportType.values())
							.filter(getFloorTypeFilter())
							.sorted((a,b) -> (a.name.compareToIgnoreCase(b.name)))
							.map((t) -> ("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + t.name))
							.toArray((int n) -> (new String[n])));
					assert !typesList.isEmpty();
					final String msg;
					if (!d_context) {
						msg = String.format("<html>" +
								Intl.intl("Cannot generate model elements. There must be imported objects with<br>" +
										"<b>Import Type</b> set to any of the following:<br>%s"), typesList);
					} else {
						msg = String.format("<html>" +
								Intl.intl("Cannot generate model elements. The selected objects must have<br>" +
										"<b>Import Type</b> set to any of the following:<br>%s"), typesList);
					}
					md.ui(() -> {
						JOptionPane.showMessageDialog(app.getActiveFrame(),
								msg,
								Intl.intl("Cannot Generate Model"),
								JOptionPane.WARNING_MESSAGE);
					});
					return;
				}
			}
			// let user change properties
			newProps = md.ui(() -> {
				GenerateModelPropsDlg dlg = new GenerateModelPropsDlg(app.getActiveFrame());
				dlg.load(md.actionProps);
				if (dlg.doModal() != 1) {
					throw new CancellationException();
				}
				RestorableProperties props = md.actionProps.clone();
				dlg.save(props);
				return props;
			});
			// set up list of geoms including doors
			Predicate<ImportedGeom> geomFilter = Predicates.or(getFloorFilter(),
					(geom) -> geom.isA(ImportType.DOOR));
			if (!d_context) {
				geoms = md.sceneGeom.flatten(ImportedGeom.class, geomFilter);
			} else {
				geoms = new ArrayList<>(md.selection.flatten(ImportedGeom.class, geomFilter));
			}
			// test if it's worth doing anything
			if (geoms.isEmpty()) {
				return;
			}
		} catch (CancellationException ex) {
			return;
		} finally {
			md.endRead();
		}
		// begin cancellable operation
		theTimer timer = new theTimer();
		// Resets the step counter before the monitor starts, so the step messages restart at 1 on
		// each run.
		d_progress.reset();
		guiProgressMonitor progressMon = new guiProgressMonitor(
				app.getMainFrame(), Intl.intl("Generating Model"), true, d_progress.d_progress);
		progressMon.begin();
		try {
			// Cancellation is swallowed on purpose. extractFloor checks for it only during the
			// read phase, before beginWrite, so a cancelled run commits nothing.
			extractFloor(app, md, geoms, newProps);
		} catch (CancellationException ex) {
			// ignore
		} catch (ExtractException ex) {
			progressMon.end();
			md.ui(() -> JOptionPane.showMessageDialog(app.getActiveFrame(), ex.getLocalizedMessage(), Intl.intl("Error Generating Model"), JOptionPane.ERROR_MESSAGE));
		} finally {
			progressMon.end();
		}
		System.out.println("Elapsed: " + timer.curr());
		System.out.println("Test time: " + time);
	}

	/**
	 * Extracts floor from geoms and commits the result.  Acquires the read
	 * mutex for extraction and the write mutex for committing.
	 *
	 * @param app -  application
	 * @param md -  merlin data
	 * @param geoms -  imported geom collection
	 * @param props -  properties to use
	 * @throws CancellationException
	 */
	public void extractFloor(MerlinApp app, MerlinData md, Collection<? extends ImportedGeom> geoms,
			RestorableProperties props)
			throws CancellationException, ExtractException {
		Collection<? extends IEgressComp> comps;

		md.beginRead();
		try {
			// generate
			comps = extract(md, geoms, new ExtractProps(props));
		} finally {
			md.endRead();
		}
		md.beginWrite();
		try {
			// add to data
			Undo.begin(Intl.intl("Generate Model"));
			// assign names
			BiConsumer<Class<? extends IEgressComp>, INameGenerator> assignName = (c, names) -> {
				for (IEgressComp comp : MerlinUtil.flatten(comps, c)) {
					if (comp.getName().isEmpty()) {
						comp.setName(names.getCurrentName());
						names.nextName();
					}
				}
			};
			assignName.accept(EgressRoom.class, md.roomNameGen);
			assignName.accept(EgressStair.class, md.stairNameGen);
			assignName.accept(EgressCorridor.class, md.rampNameGen);
			assignName.accept(EgressDoor.class, md.doorNameGen);

			// update selection after model is commited
			List<IEgressComp> compsDel = new ArrayList<>();
			LinkedIdentityHashSet<IEgressComp> selection = new LinkedIdentityHashSet<>(comps);
			IdentityHashSet<EgressRoom> roomSet = new IdentityHashSet<>(MerlinUtil.flatten(comps, EgressRoom.class));
			BiConsumer<EgressRoom, EgressRoom> subtractRoom = (a, b) -> {
				if (roomSet.contains(a)) {
					selection.remove(a);
					selection.add(b);
				}
			};
			// commit to program
			NewCompUtil.addEgressComps(md, false, comps);
			// subtract the new rooms
			SubtractAction.subtract(app, md, 0, compsDel::add, subtractRoom, MerlinUtil.flatten(comps, EgressRoom.class));
			// done, update selection and end undo
			md.selection.set(selection);

			EgressRoom.cleanup(md, compsDel);
			// Stores the dialog's properties as the new defaults, which the next run loads into
			// the dialog.
			md.actionProps.replace(props);

			Undo.end(md);
		} finally {
			md.endWrite();
		}
	}

	// edges made by obstruction subtraction are in group Integer.MAX_VALUE
	private static boolean isBoundaryEdge(Edge edge) {
		return (edge.partOfGroup(Integer.MAX_VALUE) && !edge.faces.isEmpty())
				|| (!edge.partOfGroup(Integer.MAX_VALUE) && edge.faces.size() == 1);
	}

	/**
	 * Extracts all faces that are acceptable from the imported geometry.
	 *
	 * @param info -  extraction info
	 * @param objs -  imported objects
	 * @return - faces and associated original imported geometry
	 */
	private static Collection<GeomFace> findFloorFaces(ExtractInfo info, Collection<? extends ImportedGeom> objs) {

		// With stair extraction off, stair and escalator objects contribute no floor faces at all.
		if (!info.getProp(EXTRACT_STAIRS)) {
			objs = theUtil.filter(objs, (geom) -> (!isAStair(geom)));
		}

		boolean topsOfSolidsOnly = info.getProp(EXTRACT_ONLY_TOPS_OF_SOLIDS);

		List<GeomFace> allFaces = new ArrayList<>();

		for (ImportedGeom geom : objs) {
			Collection<Pair<IPolygon, Orient>> polys = info.faceCache.getFaces(geom);
			RTree<IPolygon> shellPolys = null;

			// For a solid object, all its polygons go into an RTree so that polyTouchingTopOfSolid
			// can ray-test each candidate face against the whole shell and keep only the upper
			// surfaces.
			if (topsOfSolidsOnly && isSolid(geom)) {
				// if is solid, prepare to only pick polys above shell
				shellPolys = new RTree<>();
				for (Pair<IPolygon, Orient> p : polys) {
					shellPolys.insert(p.v1.getBoundingBox(new AABox()), p.v1);
				}
			}

			// ix counts only accepted faces of the current object, so each (geom, ix) pair that
			// GeomFace uses for equality is unique.
			int ix = 0;
			for (Pair<IPolygon, Orient> poly : polys) {
				Vector3d norm = poly.v1.getPlane(poly.v2 == Orient.CCW).getNormal();
				double rad = getSlopeRad(norm);
				// Accepts normals within maxSlopeRad of straight up or straight down, so floors
				// wound either way pass. With the default 45 degrees, a normal at pi - 0.1 passes
				// the second test and a vertical wall at pi/2 fails both. A face at exactly 45
				// degrees passes only with SLOPE_INCLUSIVE; otherwise both tests are strict.
				if (rad < info.eprops.maxSlopeRad || (Math.PI - rad) < info.eprops.maxSlopeRad
						|| info.eprops.slopeInclusive && (rad == info.eprops.maxSlopeRad || (Math.PI - rad) == info.eprops.maxSlopeRad)) {
					if (shellPolys != null) {
						// A null result, where no sample point or no decisive ray was found, keeps
						// the face. So does true. false, which covers a point outside the shell's
						// bounds or a negative classification, drops it.
						Boolean res = polyTouchingTopOfSolid(poly.v1, shellPolys);
						if (res == null || res) {
							allFaces.add(new GeomFace(geom, poly.v1, poly.v2, ix));
							ix += 1;
						}
					} else {
						allFaces.add(new GeomFace(geom, poly.v1, poly.v2, ix));
						ix += 1;
					}
				}
			}
		}

		System.out.println("Floor face count: " + allFaces.size());

		return allFaces;
	}

	/**
	 * Extracts egress components (rooms, stairs and doors) from geom.
	 *
	 * @param md -  data to access geom
	 * @param geoms -  input imported geom (floors and doors)
	 * @param props -  properties for extraction
	 * @return - extracted components
	 * @throws CancellationException
	 */
	private Collection<? extends IEgressComp> extract(MerlinData md, Collection<? extends ImportedGeom> geoms,
			ExtractProps props)
			throws ExtractException, CancellationException {
		// Group ids from ExtractInfo start at 100, so the per-object face groups made in
		// generateFloor never collide with groups 0 and 1 used here.
		ExtractInfo info = new ExtractInfo(md, props);
		Pair<Model, LinkedHashMap<Integer, ImportedGeom>> floor = generateFloor(info, theUtil.filter(geoms, getFloorFilter()));
		NameGenerator roomNameGen = new NameGenerator("");
		NameGenerator doorNameGen = new NameGenerator("");
		// extract components; group 0 is the outside, group 1 the boundary
		int[] outsideGroup = {0};
		Model model = floor.v1;
		// Every face gets group 0 on top of its object group, and every edge gets 1 if
		// isBoundaryEdge holds, else 0. Later stages rely on group 1 to stop flood fills at room
		// boundaries.
		for (Face face : model.getFaces()) {
			face.addGroup(0);
		}
		for (Edge edge : model.getEdges()) {
			edge.addGroup(isBoundaryEdge(edge) ? 1 : 0);
		}
		for (Vertex vert : model.getVerts()) {
			vert.groups = outsideGroup;
		}
		model = removeInvalidRooms(info, model);
		List<IEgressComp> comps = new ArrayList<>(); // stairs and doors, rooms are appended last
		// The no-op edge consumer and the always-false freeze test mean no edge is frozen during
		// any cleanup in this extraction.
		Consumer<Edge> markedEdgeConsumer = (edge) -> {};
		Predicate<Edge> freezeTest = Predicates.alwaysFalse();
		// Stairs run before doors: generateStairs deletes stair-owned faces, and the door stage
		// then works on what remains.
		model = generateStairs(info, doorNameGen, model, floor.v2, comps, markedEdgeConsumer, freezeTest);
		model = generateDoors(info, doorNameGen, geoms, model, comps, markedEdgeConsumer, freezeTest);
		// set boundary
		d_progress.nextStep(Intl.intl("Finishing up"), -1);
		// Each edge is reduced to the single group 1 if it was boundary or marked by a door box,
		// else 0. The object ids are dropped from edges before the model is wrapped in a room and
		// separated.
		int[] boundaryGroup = {1};
		for (Edge edge : model.getEdges()) {
			if (edge.partOfGroup(1)) {
				edge.groups = boundaryGroup;
			} else {
				edge.groups = outsideGroup;
			}
		}
		// separate into rooms
		EgressRoom room = new EgressRoom("", model);
		checkCancelled();
		Set<EgressRoom> roomSet = new LinkedIdentityHashSet<>(room.separate());
		// give names and assign color
		for (EgressRoom newRoom : roomSet) {
			checkCancelled();
			// determine suggested name
			Optional<ImportedGeom> nameGeomSuggestion = Optional.empty();
			// The room is named after the imported object whose faces cover most of its area. For
			// example, 12 m² from one floor object and 3 m² from another gives the first object's
			// name.
			if (props.nameFromImportedGeom) {
				// map candidate geoms to area
				Map<ImportedGeom, Double> geomCandidates = new IdentityHashMap<>();
				for (Face face : newRoom.getModel().getFaces()) {
					for (int group : face.groups) {
						// faces are grouped by imported geom id, see generateFloor
						ImportedGeom floorGeom = floor.v2.get(group);
						// Face groups hold the ids assigned in generateFloor; groups 0 and 1 have
						// no entry in floor.v2 and are ignored. The geom covering most of the
						// room's area supplies the name.
						if (floorGeom != null) {
							geomCandidates.merge(floorGeom, face.getArea(), (a, b) -> (a + b));
						}
					}
				}
				// try to find the one with the most area
				nameGeomSuggestion
						= geomCandidates.entrySet().stream()
								.max((a, b) -> (Double.compare(a.getValue(), b.getValue())))
								.map(Entry::getKey);
			}
			// set name
			String name;
			if (nameGeomSuggestion.isPresent()) {
				// The name is made valid against, and registered in, a generator local to this
				// extraction. The md generators in extractFloor later fill in only names left
				// empty.
				name = roomNameGen.generateValidName(nameGeomSuggestion.get().getName());
				roomNameGen.registerName(name);
			} else {
				name = "";
			}
			// reset face groups
			for (Face face : newRoom.getModel().getFaces()) {
				// Face groups are cleared only after naming, because the area lookup above needs
				// the object ids.
				face.groups = outsideGroup;
			}
			newRoom.setName(name);
			newRoom.setColor(theUtil.newRandomColor());
		}
		checkCancelled();
		// cleanup
		for (EgressRoom newRoom : roomSet) {
			newRoom.setModel(cleanup(newRoom.getModel(), freezeTest));
		}
		checkCancelled();
		// Rooms go after the stairs and doors already in comps, so the list order is stairs,
		// doors, rooms.
		comps.addAll(roomSet);

		return comps;
	}

	/**
	 * Closes gaps and removes small rooms
	 *
	 * @param info -  extraction info
	 * @param model -  model
	 * @return - result
	 */
	private Model removeInvalidRooms(ExtractInfo info, Model model) {
		// Gap closing returns a new model, which replaces the local reference. Small-room removal
		// then edits that model in place.
		d_progress.nextStep(Intl.intl("Closing gaps and removing invalid rooms"), -1);
		ExtractProps props = info.eprops;
		if (props.get(CLOSE_GAPS)) {
			theTimer timer = new theTimer();
			model = CloseGapsAction.closeGaps(model, props.closeGapSize);
			System.out.printf("gaps closed: %g%n", timer.curr());
		}
		checkCancelled();
		if (props.get(DEL_SMALL_ROOMS)) {
			removeSmallRooms(info, model);
		}
		return model;
	}

	/**
	 * Flood-fills regions across edges that are not in group 1, sums each region's area, and
	 * deletes regions at or below minRoomArea. With the default 0.0225 m², a 0.1 x 0.2 m region
	 * (0.02 m²) is deleted. facesDone makes each region summed once, and deletion waits until the
	 * scan ends so getFaces is not changed while it is iterated.
	 */
	private void removeSmallRooms(ExtractInfo info, Model model) {
		ExtractProps props = info.eprops;
		List<Face> facesToDel = new ArrayList<>();
		Set<Face> facesDone = new IdentityHashSet<>();
		// connects together faces and removes them if the total area is small enough
		for (Face face : model.getFaces()) {
			checkCancelled();
			if (facesDone.contains(face)) {
				continue;
			}
			List<Face> connFaces = new ArrayList<>();
			getConnectedFaces(face, connFaces::add);
			double area = 0.0;
			for (Face f : connFaces) {
				area += f.getArea();
			}
			if (area <= props.minRoomArea) {
				facesToDel.addAll(connFaces);
			}
			facesDone.addAll(connFaces);
		}

		for (Face face : facesToDel) {
			checkCancelled();
			model.deleteFace(face, true, true);
		}
	}

	/**
	 * A node fails as soon as it has prims counted by getNumPrims(IGeom.FACES) and reports isShell(). A node
	 * with no such prims passes, so the ImportedGeom overload also requires at least one overall.
	 */
	private static boolean isSolid(IGeomNode node) {
		IGeom geom = node.getLocalGeom();
		if (geom.getNumPrims(IGeom.FACES) > 0 && geom.isShell()) {
			return false;
		}
		return node.getChildren().stream().allMatch(GenerateModelFromBIM::isSolid);
	}

	/**
	 * Requires at least one face primitive in the whole tree, so a node holding only curves or
	 * points is never treated as a solid.
	 */
	private static boolean isSolid(ImportedGeom geom) {
		IGeomNode node = geom.getGeom();
		return node.getNumPrims(IGeom.FACES) > 0 && isSolid(node);
	}

	/**
	 * Removes any faces that exist within solid obstruction objects in md.
	 * Requires mutex.
	 *
	 * @param info -  extraction info
	 * @param model -  model to remove from
	 * @throws CancellationException
	 */
	private void removeFacesInSolids(ExtractInfo info, Model model) throws CancellationException {
		checkCancelled();
		Set<ImportedGeom> covered = new LinkedIdentityHashSet<>();

		Predicate<ImportedGeom> filter = getObstFilter(info);

		for (ImportedGeom geom : info.md.sceneGeom.flatten(ImportedGeom.class, filter)) {
			IGeomNode node = geom.getGeom();
			if (isSolid(geom)) {
				AABox bb = node.getBoundingBox(new AABox());
				if (!(bb.getWidth() < 3e-06
						|| bb.getDepth() < 3e-06
						|| bb.getHeight() < 3e-06)) {
					covered.add(geom);
				}
			}
		}

		if (covered.isEmpty()) {
			return;
		}
		// find which faces are in bounds of which solids
		List<Pair<Face, ImportedGeom>> relevantFaces = new ArrayList<>();
		BiConsumer<Face, ImportedGeom> addFaceGeomPair = (face, geom) -> relevantFaces.add(new Pair<>(face, geom));
		// The query runs over whichever side is smaller. With 5 solids and 2000 faces, five model
		// queries by solid bounds replace 2000 locator searches.
		if (covered.size() < model.getFaces().size()) {
			// use covered to test
			for (ImportedGeom geom : covered) {
				for (Face face : model.findFaces(geom.getBounds())) {
					addFaceGeomPair.accept(face, geom);
				}
			}
		} else {
			// use model faces to test
			for (Face face : model.getFaces()) {
				AABox bb = face.getBounds();
				IResult result = (a, b) -> {
					if (!(a instanceof ImportedGeom)) {
						return;
					}
					ImportedGeom geom = (ImportedGeom) a;
					if (!covered.contains(geom)) {
						return;
					}
					addFaceGeomPair.accept(face, geom);
				};
				info.md.geomLocation.getLocator().find(new AABoxTest(bb, 1e-06), result, info.eprops.searchOptions);
			}
		}
		Set<ImportedGeom> geoms
				= relevantFaces.stream()
						.map((pair) -> (pair.v2))
						.collect(Collectors.toCollection(LinkedIdentityHashSet::new));
		List<ImportedGeom> geomsOrdered = new ArrayList<>(geoms);
		// Workers write to this map concurrently, hence the synchronized wrapper. It gives each
		// solid its own RTree of polygons for the point-in-solid tests.
		Map<ImportedGeom, RTree<IPolygon>> faceMap = Collections.synchronizedMap(new IdentityHashMap<>()); // filled from worker threads

		MTProcessor processor = new MTProcessor(Runtime.getRuntime().availableProcessors(),
				MTProcessor.Schedule.GUIDED, new MTListProcessorPool());
		// build a spatial index of the faces of each solid
		mtproc(processor, geomsOrdered, (geom, threadIx, itemIx) -> {
			RTree<IPolygon> rtree = new RTree<>();
			for (Pair<IPolygon, Orient> pair : info.faceCache.getFaces(geom)) {
				rtree.insert(pair.v1.getBoundingBox(new AABox()), pair.v1);
			}
			faceMap.put(geom, rtree);
		});

		Set<Face> toDel = Collections.synchronizedSet(new LinkedIdentityHashSet<>());
		// delete
		Collections.shuffle(relevantFaces, new Random(0xAFA983L));
		mtproc(processor, relevantFaces, (pair, threadIx, itemIx) -> {
			checkCancelled();
			Face face = pair.v1;
			// avoid checking if already done
			if (toDel.contains(face)) {
				return;
			}
			if (faceInSolidNotTouchingTop(model, face, faceMap.get(pair.v2))) {
				toDel.add(face);
			}
		});

		// Deletion happens on this thread after all workers finish, because the workers read the
		// model while testing.
		for (Face face : toDel) {
			model.deleteFace(face, true, true);
		}
	}

	/**
	 * Samples up to ten seeded points on the polygon and casts a ray straight down from each
	 * through the solid's polygons. The first decisive classification is returned. A point outside
	 * the shell's bounding box gives false at once, and a polygon with no point, or ten undecided
	 * rays, gives null.
	 */
	private static Boolean polyTouchingTopOfSolid(IPolygon myPoly, RTree<IPolygon> solid) {
		Supplier<Point3d> point = myPoly.getPointGenerator(new Random(0xAFA983L), false, 1e-06);

		// try several times with different rays until valid result achieved
		int tries = 10;
		for (int i = 0; i < tries; i++) {
			Point3d pt = point.get();
			if (pt == null) {
				System.err.printf(GenerateModelFromBIM.class.getSimpleName()
						+ ".polyInSolidNotTouchingTop failed to find a point in face%n");
				return null;
			}
			{
				AABox aabox = solid.getBoundingBox();
				if (!aabox.contains(pt, 1e-06)) {
					return false; // not in solid
				}
			}

			Inter3D.PointClassify insideShell = Inter3D.testPointInSolid(solid, true,
					pt, GeomConstants.VEC3D_ZNEG, 1e-06);
			if (insideShell != null) {
				return insideShell.positive;
			}
		}
		System.err.printf(GenerateModelFromBIM.class.getSimpleName()
				+ ".polyInSolidNotTouchingTop failed to find valid intersection ray after %d attempts%n", tries);
		return null;
	}

	/**
	 * Same scheme as polyTouchingTopOfSolid, but it samples the model face and casts the ray
	 * straight up. Every failure returns false, so a face is deleted only on a positive
	 * classification.
	 */
	private static boolean faceInSolidNotTouchingTop(Model model, Face face, RTree<IPolygon> solid) {
		final Random rand = new Random(0xAFA983L);

		// try several times with different rays until valid result achieved
		int tries = 10;
		for (int i = 0; i < tries; i++) {
			Point3d pt = model.findRandomPointInFace(face, rand);
			if (pt == null) {
				System.err.printf(GenerateModelFromBIM.class.getSimpleName()
						+ ".faceInSolidNotTouchingTop failed to find a point in face%n");
				return false; // failed somehow
			}
			{
				AABox aabox = solid.getBoundingBox();
				if (!aabox.contains(pt, 1e-06)) {
					return false; // not in solid
				}
			}

			Inter3D.PointClassify insideShell = Inter3D.testPointInSolid(solid, true,
					pt, GeomConstants.VEC3D_ZPOS, 1e-06);
			if (insideShell != null) {
				return insideShell.positive;
			}
		}
		System.err.printf(GenerateModelFromBIM.class.getSimpleName()
				+ ".faceInSolidNotTouchingTop failed to find valid intersection ray after %d attempts%n", tries);
		return false;
	}

	/**
	 * Returns the unit horizontal direction beside an edge use in plan. It crosses the tangent
	 * with the first face's normal and drops z. For tangent +x on a face with normal +z, right
	 * gives (0,-1,0) and left gives (0,1,0). If the result has no horizontal length, as for a
	 * vertical edge, it returns null.
	 */
	private static Vector3d getEdgeNormal(EdgeUse edge, boolean right) {
		Vector3d tan = edge.getTangent(0.0);
		Vector3d faceNorm = edge.edge.faces.get(0).plane.getNormal();
		Vector3d binorm;
		if (right) {
			binorm = Util3D.cross(tan, faceNorm);
		} else {
			binorm = Util3D.cross(faceNorm, tan);
		}
		binorm.z = 0.0;
		double len = Util3D.safeNormalize(binorm, 1e-09);
		if (len == 0.0) {
			return null;
		}
		return binorm;
	}

	/**
	 * Defined only for an edge on exactly one face, used once by that face. Any other edge gives
	 * null.
	 */
	private static Vector3d getEdgeNormal(Edge edge, boolean right) {
		if (edge.faces.size() != 1) {
			return null;
		}
		List<EdgeUse> uses = edge.faces.get(0).getUses(edge);
		if (uses.size() != 1) {
			return null;
		}
		return getEdgeNormal(uses.get(0), right);
	}


	/**
	 * Returns a parameter span on e0, not a distance. e1's endpoints are projected onto e0 in plan
	 * and clamped to [0,1]. For e0 from (0,0) to (4,0) and e1 from (1,1) to (3,1), t runs from
	 * 0.25 to 0.75, giving 0.5.
	 */
	private static double getOverlapAmount2d(Edge e0, Edge e1) {
		double[] res = getOverlap2dE1(e0, 0.0, 1.0, e1, 0.0, 1.0);
		return Math.abs(res[0] - res[1]);
	}

	/**
	 * First finds the range of e0 covered by e1, then projects that clamped range back onto e1.
	 * The two ranges describe the same shared stretch on each edge.
	 */
	private static double[][] getOverlap2d(Edge e0, double e0Start, double e0End, Edge e1, double e1Start, double e1End) {
		double[] o1 = getOverlap2dE1(e0, e0Start, e0End, e1, e1Start, e1End);
		double[] o2 = getOverlap2dE1(e1, e1Start, e1End, e0, o1[0], o1[1]);
		return new double[][]{o1, o2};
	}

	/**
	 * The projection uses only x and y, so two edges stacked at different heights overlap fully.
	 * The results are clamped into the rectified e0 range, so they never leave the given
	 * sub-range.
	 */
	private static double[] getOverlap2dE1(Edge e0, double e0Start, double e0End, Edge e1, double e1Start, double e1End) {
		double[] rec0t = Util.rectify(new double[]{e0Start, e0End});
		final Point3d p1t0 = e1.curve.get(e1Start);
		final Point3d p1t1 = e1.curve.get(e1End);

		double new0 = Util.clampT(Inter2D.nearestTOnLineSeg(p1t0.x, p1t0.y, e0.v1.loc.x, e0.v1.loc.y, e0.v2.loc.x, e0.v2.loc.y), rec0t[0], rec0t[1]);
		double new1 = Util.clampT(Inter2D.nearestTOnLineSeg(p1t1.x, p1t1.y, e0.v1.loc.x, e0.v1.loc.y, e0.v2.loc.x, e0.v2.loc.y), rec0t[0], rec0t[1]);

		return new double[]{new0, new1};
	}

	/**
	 * @param a -  first face (connected to b)
	 * @param b -  second face
	 * @return - true if a reaches b using edges that aren't part of
	 *   the boundary group (1)
	 */
	private static boolean isConnected(Face a, Face b) {
		if (a == b) {
			return true;
		}

		Deque<Face> search = new ArrayDeque<>();
		search.push(a);
		Set<Face> touched = new IdentityHashSet<>();
		touched.add(a);
		while (!search.isEmpty()) {
			Face next = search.pop();
			for (FaceLoop eloop : next.edgeLoops) {
				for (EdgeUse eu : eloop.edges) {
					if (eu.edge.partOfGroup(1)) {
						continue;
					}
					for (Face nextFace : eu.edge.faces) {
						if (nextFace == next) {
							continue;
						}
						if (touched.add(nextFace)) {
							if (nextFace == b) {
								return true;
							}
							search.push(nextFace);
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * @param face -  starting face
	 * @param consumer -  consumer of connected faces (including the start)
	 */
	private static void getConnectedFaces(Face face, Consumer<Face> consumer) {
		Deque<Face> search = new ArrayDeque<>();
		search.push(face);
		Set<Face> touched = new IdentityHashSet<>();
		touched.add(face);
		while (!search.isEmpty()) {
			Face next = search.pop();
			consumer.accept(next);
			for (FaceLoop eloop : next.edgeLoops) {
				for (EdgeUse eu : eloop.edges) {
					if (eu.edge.partOfGroup(1)) {
						continue;
					}
					for (Face nextFace : eu.edge.faces) {
						if (!touched.add(nextFace)) {
							continue;
						}
						search.push(nextFace);
					}
				}
			}
		}
	}

	/**
	 * Greedy clustering: each set is seeded by the first unassigned edge and collects later edges
	 * parallel to that seed within 1e-06. Edges with a zero-length tangent are dropped and appear
	 * in no set. The cost is quadratic in the edge count.
	 */
	private static List<List<Edge>> getParallelSets(List<Edge> edges) {
		List<List<Edge>> result = new ArrayList<>();

		BitSet done = new BitSet();
		for (int i = 0; i < edges.size(); ++i) {
			if (done.get(i)) {
				continue;
			}
			done.set(i);
			Edge e0 = edges.get(i);
			Vector3d tan0 = e0.curve.getTangent(0.0);
			if (Util3D.safeNormalize(tan0, 1e-09) == 0.0) {
				continue;
			}
			List<Edge> set = new ArrayList<>();
			set.add(e0);

			for (int j = i + 1; j < edges.size(); ++j) {
				if (done.get(j)) {
					continue;
				}
				Edge e1 = edges.get(j);
				Vector3d tan1 = e1.curve.getTangent(0.0);
				if (Util3D.safeNormalize(tan1, 1e-09) == 0.0) {
					done.set(j); // discard
					continue;
				}
				if (Util3D.testParallel(tan0, tan1, 1e-06)) {
					set.add(e1);
					done.set(j);
				}
			}

			result.add(set);
		}

		return result;
	}

	/**
	 * The mid-height of the edge. Stair logic compares these to tell step levels apart.
	 */
	private static double getZ(Edge edge) {
		return (edge.v1.loc.z + edge.v2.loc.z) * 0.5;
	}

	/**
	 * Looks for edges that are possibly part of another 'side' of the step.
	 *
	 * @param props -  properties for function
	 * @param parallelSets -  parallel edges precached
	 * @param edge -  an edge of a face, expected to be boundary and part of step
	 * @param stepNorm -  step normal (out of stair, up)
	 * @param continuous -  if true, first steps up from the starting edge
	 * @return - edges found, or empty list
	 */
	private static List<Edge> findNextStairEnd(ExtractProps props,
			List<List<Edge>> parallelSets, EdgeUse edge, Vector3d stepNorm,
			boolean continuous) {
		// Only the parallel set containing the starting edge is searched; if none holds it,
		// nothing is found.
		Optional<List<Edge>> findResult
				= parallelSets.stream()
						.filter(edges -> (edges.contains(edge.edge)))
						.findFirst();
		if (!findResult.isPresent()) {
			return Collections.emptyList();
		}

		Edge edgeReal = edge.edge;
		// pos measures depth along the step normal. The TreeMap groups edges whose depths agree
		// within 0.001, so each entry is one tread line ordered from shallow to deep.
		ToDoubleFunction<Edge> pos = (e) -> Util3D.dot(stepNorm, e.v1.loc);

		// find position of sets
		NavigableMap<Double, List<Edge>> sets
				= new TreeMap<>((a, b) -> theUtil.compare(a, b, 0.001));
		for (Edge other : findResult.get()) {
			sets.computeIfAbsent(pos.applyAsDouble(other), (dist) -> new ArrayList<>())
					.add(other);
		}

		List<Entry<Double, List<Edge>>> setsList = new ArrayList<>(sets.entrySet());

		IdentityHashSet<Edge> done = new IdentityHashSet<>();

		// stepUp scans from the current depth outward while the depth stays within
		// maxStairTreadGap. It picks the edge with the most plan overlap that sits on another
		// face, differs in Z by more than 0.001 but no more than the riser, and whose left normal
		// points along stepNorm. It returns the input pair object itself when nothing qualifies,
		// which callers detect with ==.
		Function<Pair<Edge, Integer>, Pair<Edge, Integer>> stepUp
				= (pair) -> {
					Edge fromEdge = pair.v1;
					double fromZ = getZ(fromEdge);
					int setIx = pair.v2;
					double setDepth = setsList.get(setIx).getKey();
					Face fromFace = fromEdge.faces.get(0);

					// find best result in another step or return
					for (int testSetIx = setIx; testSetIx < setsList.size(); ++testSetIx) {
						Entry<Double, List<Edge>> testSet = setsList.get(testSetIx);
						if (Math.abs(testSet.getKey() - setDepth) > props.maxStairTreadGap) {
							break; // too far out
						}
						Edge result = null;
						double highestOverlap = 0.0;
						for (Edge other : testSet.getValue()) {
							if (other == fromEdge || done.contains(other) || (other.faces.get(0) == fromFace)) {
								continue;
							}
							double otherZ = getZ(other);
							// reject if same Z
							if (theUtil.eq(fromZ, otherZ, 0.001)
									|| (Math.abs(otherZ - fromZ) > props.maxStairRiser)) {
								continue;
							}
							List<EdgeUse> otherUses = other.faces.get(0).getUses(other);
							if (otherUses.size() != 1) {
								continue;
							}
							EdgeUse otherUse = otherUses.get(0);
							Vector3d otherNorm = getEdgeNormal(otherUse, false);
							if (otherNorm == null) {
								continue;
							}
							if (otherNorm.dot(stepNorm) <= 0.0) {
								// reject if going wrong direction
								continue;
							}
							double overlap = getOverlapAmount2d(fromEdge, other);
							if (theUtil.le0(overlap, 1e-06)) {
								// no significant overlap, skip
								continue;
							}
							if (result == null || overlap > highestOverlap) {
								// keep best so far
								result = other;
								highestOverlap = overlap;
							}
						}
						if (result != null) {
							return new Pair<>(result, testSetIx);
						}
					}
					return pair;
				};
		// stepDown looks only at deeper sets, with no gap limit. It needs the candidate's face to
		// be reachable from the current face without crossing boundary edges, and uses the
		// right-hand normal. Like stepUp, it returns its argument unchanged on failure.
		Function<Pair<Edge, Integer>, Pair<Edge, Integer>> stepDown
				= (pair) -> {
					int setIx = pair.v2;
					Edge fromEdge = pair.v1;
					Face fromFace = fromEdge.faces.get(0);
					// find best result in another step or return
					for (int testSetIx = setIx + 1; testSetIx < setsList.size(); ++testSetIx) {
						Entry<Double, List<Edge>> testSet = setsList.get(testSetIx);

						Edge result = null;
						double highestOverlap = 0.0;
						for (Edge other : testSet.getValue()) {
							assert other != fromEdge;
							if (done.contains(other)) {
								continue;
							}
							Face otherFace = other.faces.get(0);
							if (!isConnected(fromFace, otherFace)) {
								continue;
							}

							List<EdgeUse> otherUses = otherFace.getUses(other);
							if (otherUses.size() != 1) {
								continue;
							}
							EdgeUse otherUse = otherUses.get(0);
							Vector3d otherNorm = getEdgeNormal(otherUse, true);
							if (otherNorm == null) {
								continue;
							}
							if (otherNorm.dot(stepNorm) <= 0.0) {
								// reject if going wrong direction
								continue;
							}
							double overlap = getOverlapAmount2d(fromEdge, other);
							if (theUtil.le0(overlap, 1e-06)) {
								// no significant overlap, skip
								continue;
							}
							if (result == null || overlap > highestOverlap) {
								// keep best so far
								result = other;
								highestOverlap = overlap;
							}
						}
						if (result != null) {
							return new Pair<>(result, testSetIx);
						}
					}
					return pair;
				};
		List<Edge> result = new ArrayList<>();

		Consumer<Pair<Edge, Integer>> addSet = (pair) -> {
			result.add(pair.v1);
			done.add(pair.v1);
		};

		// search for where to start from
		int setIx = -1;
		for (int i = 0; i < setsList.size(); ++i) {
			if (setsList.get(i).getValue().contains(edgeReal)) {
				setIx = i;
				break;
			}
		}
		if (setIx == -1) {
			return Collections.emptyList();
		}

		Pair<Edge, Integer> cur = new Pair<>(edgeReal, setIx);

		// steps are done one at a time so alternating edges are properly tracked
		if (continuous) {
			Pair<Edge, Integer> t;
			addSet.accept(cur);
			t = stepUp.apply(cur);
			if (t == cur) {
				// blocked in upward direction, bail completely
				result.clear();
				return result;
			}
			cur = t;
			addSet.accept(cur);
		}

		// Steps alternate down then up, and done keeps every edge used at most once. When an up
		// step fails, the preceding down step is removed, so the result always ends on an up step.
		while (true) {
			Pair<Edge, Integer> tryDown = stepDown.apply(cur);
			if (tryDown == cur) {
				// cannot go down
				return result;
			}
			cur = tryDown;
			addSet.accept(cur);
			Pair<Edge, Integer> tryUp = stepUp.apply(cur);
			if (tryUp == cur) {
				// cannot go up, drop the last down step
				assert result.size() > 0;
				result.remove(result.size() - 1);
				return result;
			}
			cur = tryUp;
			addSet.accept(cur);
		}
	}

	/**
	 * Measures the gap between the two edges along from's right-hand normal and delegates.
	 * fromNorm is null unless from lies on exactly one face with one use.
	 */
	private boolean canReach(ExtractInfo info, Edge from, Edge to, Predicate<? super ImportedGeom> geomPred) {
		Vector3d fromNorm = getEdgeNormal(from, true);
		ToDoubleFunction<Edge> pos = (e) -> Util3D.dot(fromNorm, e.v1.loc);
		double fromPos = pos.applyAsDouble(from);
		return canReach(info, from, to, Math.abs(pos.applyAsDouble(to) - fromPos), geomPred);
	}

	/**
	 * Tests whether a body can pass between two step edges. It builds a volume from just above the
	 * lower edge to head height over the shared stretch and returns false as soon as an
	 * obstruction face intersects it.
	 */
	private boolean canReach(ExtractInfo info, Edge from, Edge to, double dist, Predicate<? super ImportedGeom> geomPred) {
		ExtractProps props = info.eprops;
		double[][] overlap = getOverlap2d(from, 0.0, 1.0, to, 0.0, 1.0);
		// shrink the overlap by a margin
		double minOverlap = 0.1;
		BiFunction<Edge, double[], double[]> setOverlap = (edge, overlapT) -> {
			double len = edge.curve.length();
			double overlapLen = Math.abs(overlapT[0] - overlapT[1]);
			double minO = minOverlap / len;
			double c = (overlapT[0] + overlapT[1]) * 0.5;
			double neededO = overlapLen - minO;
			if (neededO < 0.001) {
				neededO = 0.001;
				if (neededO > overlapLen) {
					return overlapT; // it doesn't fit, just leave what's there
				}
			}
			double half = neededO * 0.5;
			return new double[]{c - half, c + half};
		};
		overlap[0] = setOverlap.apply(from, overlap[0]);
		overlap[1] = setOverlap.apply(to, overlap[1]);
		double fromZ = getZ(from);
		double toZ = getZ(to);

		// The volume's floor sits maxStairRiser minus the step's rise above each edge, clamped to
		// [0.001, headHeight]. With a riser limit of 0.4 and a rise of 0.18, the floor is 0.22
		// above the edge points.
		double minSlopeDelta
				= Util.clampT(props.maxStairRiser - Math.abs(fromZ - toZ), 0.001, props.headHeight);

		final BiFunction<Point3d, Double, Point3d> extrude
				= (p, h) -> (new Point3d(p.x, p.y, p.z + h));
		final BiFunction<Point3d, Point3d, Point3d[]> quad
				= (p0, p1) -> {
					Point3d p0Low = extrude.apply(p0, minSlopeDelta);
					Point3d p1Low = extrude.apply(p1, minSlopeDelta);
					Point3d p1Up = extrude.apply(p1, props.headHeight);
					Point3d p0Up = extrude.apply(p0, props.headHeight);
					return new Point3d[]{p0Low, p1Low, p1Up, p0Up};
				};

		// Edges at the same plan depth leave no horizontal gap. Only a vertical quad above the
		// higher edge is tested, against the cached triangles of each nearby object.
		if (theUtil.eq0(dist, 1e-06)) {
			// only one edge matters: the highest edge is tested with a single quad
			Edge highEdge = (fromZ > toZ) ? from : to;
			double[] p01t = (fromZ > toZ) ? overlap[0] : overlap[1];
			Point3d[] pts = quad.apply(highEdge.curve.get(p01t[0]), highEdge.curve.get(p01t[1]));
			Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(pts), true);
			if (plane == null) {
				// A degenerate quad has no area to block, so the edges count as reachable.
				return true; // is a line
			}
			AABox testBounds = new AABox(pts);
			// test for collisions
			CollResult<IDisplayableGeomSrc, ImportedGeom> coll = new CollResult<>(ImportedGeom.class, geomPred);
			info.md.geomLocation.getLocator().find(testBounds, coll, props.searchOptions);
			Point3d[] triVecs = new Point3d[3];
			List<Point3d> triVecsPts = Arrays.asList(triVecs);
			for (ImportedGeom check : coll.coll) {
				checkCancelled();
				for (Pair<Triangle, ?> tri : info.faceCache.getTris(info.md, check)) {
					checkCancelled();
					triVecs[0] = tri.v1.p1;
					triVecs[1] = tri.v1.p2;
					triVecs[2] = tri.v1.p3;
					Plane3d triPlane = Util3D.simplePolygonPlane(triVecsPts, true);
					if (triPlane == null) {
						continue; // is a line
					}
					if (Inter3D.testConvexPolyConvexPoly(pts, plane, triVecs, triPlane, 1e-06)) {
						return false;
					}
				}
			}
			return true;
		}
		// convert to parallelogram
		Point3d fromPoint0 = from.curve.get(overlap[0][0]);
		Point3d fromPoint1 = from.curve.get(overlap[0][1]);
		Point3d toPoint0 = to.curve.get(overlap[1][0]);
		Point3d toPoint1 = to.curve.get(overlap[1][1]);
		// orient from edge counter-clockwise towards the to edge
		Vector3d fromVec = Util3D.vector(fromPoint0, fromPoint1);
		Vector3d fromVecA = Util3D.vector(fromPoint0, toPoint0);
		if (Util3D.cross(fromVec, fromVecA).z < 0.0) {
			Point3d tmp = fromPoint0;
			fromPoint0 = fromPoint1;
			fromPoint1 = tmp;
			fromVec.negate();
		}
		// keep the shape a parallelogram
		if (Util3D.vector(toPoint0, toPoint1).dot(fromVec) > 0.0) {
			Point3d tmp = toPoint0;
			toPoint0 = toPoint1;
			toPoint1 = tmp;
		}
		Point3d[] quad0 = quad.apply(fromPoint0, fromPoint1);
		Point3d[] quad1 = quad.apply(toPoint0, toPoint1);

		List<Point3d[]> convexHullEdges = new ArrayList<>();
		convexHullEdges.add(quad0);
		convexHullEdges.add(quad1);
		QuadConsumer<Point3d, Point3d, Point3d, Point3d> quadConsumer
				= (a0, a1, b0, b1) -> convexHullEdges.add(new Point3d[]{a0, a1, b0, b1});
		// These four quads are the prism's sides; with quad0 and quad1 they give up to six planes.
		// Degenerate quads are skipped, so the hull can have fewer planes.
		quadConsumer.accept(quad0[0], quad0[3], quad1[2], quad1[1]);
		quadConsumer.accept(quad0[1], quad1[0], quad1[3], quad0[2]);
		quadConsumer.accept(quad0[0], quad1[1], quad1[0], quad0[1]);
		quadConsumer.accept(quad0[3], quad0[2], quad1[3], quad1[2]);

		// test for collisions
		List<Plane3d> convexHullPlanes = new ArrayList<>(6);
		for (Point3d[] testQuad : convexHullEdges) {
			Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(testQuad), true);
			if (plane == null) {
				continue;
			}
			convexHullPlanes.add(plane);
		}
		ConvexHull convexHull = new ConvexHull(convexHullPlanes);
		AABox bounds = new AABox();
		bounds.add(quad0);
		bounds.add(quad1);
		CollResult<IDisplayableGeomSrc, ImportedGeom> coll = new CollResult<>(ImportedGeom.class, geomPred);
		// A bounding-box test prunes first, and only boxes not fully outside the prism's bounds
		// reach the more costly hull test.
		ITest bboxTest = (b) -> {
			AABox bb = (AABox) b;
			// do bounding box test first because it is cheaper
			Containment res1 = bounds.test(bb, 1e-06);
			if (res1 == Containment.OUTSIDE) {
				return res1;
			}
			return convexHull.test(bb, 1e-06);
		};
		info.md.geomLocation.getLocator().find(bboxTest, coll, props.searchOptions);

		DefaultFilter filter = new DefaultFilter(GeomType.FACE);
		boolean[] result = new boolean[]{false};
		for (ImportedGeom check : coll.coll) {
			checkCancelled();
			// The collector flags a hit on the first face that meets the hull and throws
			// CancelledException to stop picking at once. The flag, not the exception, carries the
			// result out.
			check.pickBox(new IBoxCollector() {
				public void addNonFace(Object obj) throws CancelledException {
					// don't care
				}

				@Override
				public void addFace(Object obj, Supplier<Pair<Point3d, Vector3d>> sideChange,
						IPrimProps props) throws CancelledException {
					result[0] = true;
					throw new CancelledException();
				}
			}, filter, convexHull);
			if (result[0]) {
				return false; // intersects
			}
		}
		return true;
	}

	/**
	 * Everything except IGNORED and DOOR objects counts as an obstruction, including floors and
	 * stairs themselves.
	 */
	private static Predicate<ImportedGeom> getObstFilter(ExtractInfo info) {
		return (geom) -> (!geom.isA(ImportType.IGNORED) && !geom.isA(ImportType.DOOR));
	}

	/**
	 * Finds the edges one step away from a boundary edge: parallel to it, ahead along its right
	 * normal by at most maxStairTreadGap, differing in Z by more than 1e-06 but at most
	 * maxStairRiser, and overlapping by more than minCompWidth. The query box covers the edge and
	 * its copies shifted one tread out and one riser up and down.
	 */
	private List<Edge> getExtraStairEdges(ExtractInfo info, Model model,
			Edge edge, Predicate<Edge> isCandEdge) {
		if (edge.faces.size() != 1) {
			return Collections.emptyList();
		}
		ExtractProps props = info.eprops;
		List<EdgeUse> uses = edge.faces.get(0).getUses(edge);
		if (uses.size() != 1) {
			return Collections.emptyList();
		}
		Vector3d normal = getEdgeNormal(uses.get(0), true);
		if (normal == null) {
			return Collections.emptyList();
		}
		Vector3d tan = edge.curve.getTangent(0.0);
		double tanLen = Util3D.safeNormalize(tan, 1e-09);
		if (tanLen == 0.0) {
			return Collections.emptyList();
		}
		// GUARANTEED: edge is in boundary and on a face -- it is possible there are others
		double stepDepth = props.maxStairTreadGap;
		double stepHeight = props.maxStairRiser;
		LineSeg srcEdge = toLineSeg(edge);
		LineSeg edgeUp = srcEdge.transform(TransformUtil.translate(stepDepth * normal.x, stepDepth * normal.y, stepHeight).getInfo(), 0);
		LineSeg edgeDown = srcEdge.transform(TransformUtil.translate(stepDepth * normal.x, stepDepth * normal.y, -stepHeight).getInfo(), 0);
		// use bounds of all to query
		AABox queryBounds = new AABox();
		srcEdge.getBoundingBox(queryBounds);
		edgeUp.getBoundingBox(queryBounds);
		edgeDown.getBoundingBox(queryBounds);

		List<Edge> potential = model.findEdges(queryBounds);
		if (potential.isEmpty()) {
			return Collections.emptyList();
		}

		ToDoubleFunction<Edge> pos = (e) -> (Util3D.dot(normal, e.v1.loc));
		double start = pos.applyAsDouble(edge);
		double startZ = getZ(edge);

		double minWidthLen = props.minCompWidth / tanLen;

		List<Edge> result = new ArrayList<>();

		Predicate<ImportedGeom> obstFilt = getObstFilter(info);
		// Keeps only the nearest candidate over each stretch of the edge. A candidate behind an
		// overlapping kept edge is rejected; a nearer one replaces it. For example, with a kept
		// edge at depth 0.05, an overlapping candidate at 0.08 is rejected and one at 0.03
		// replaces it, once canReach confirms a body fits.
		TriConsumer<Edge, Double, Double> doCommit = (cand, candPos, dist) -> {
			// test occlusion by edges already in the result
			List<Edge> edgeHits = new ArrayList<>();
			double[] overlap = null;
			for (Edge kept : result) {
				if (overlap == null) {
					overlap = Util.rectify(getOverlap2dE1(edge, 0.0, 1.0, cand, 0.0, 1.0));
				}
				double[] keptOverlap = Util.rectify(getOverlap2dE1(edge, 0.0, 1.0, kept, 0.0, 1.0));
				if (theUtil.lt(overlap[0], keptOverlap[1], 0.001)
						&& theUtil.gt(overlap[1], keptOverlap[0], 0.001)) {
					// has overlap, need to make sure is not in the line of sight
					double keptPos = pos.applyAsDouble(kept);
					if (theUtil.gt(candPos, keptPos, 0.001)) {
						return; // fail, something else gets in the way
					}
					edgeHits.add(kept); // replaced by the candidate
				}
			}
			// test if actually reachable (i.e. can fit body)
			if (!canReach(info, edge, cand, dist, obstFilt)) {
				return;
			}
			result.removeAll(edgeHits);
			result.add(cand);
		};
		for (Edge cand : potential) {
			if (cand == edge) {
				continue;
			}
			// findStairStep passes its isCandEdge filter here.
			if (!isCandEdge.test(cand)) {
				continue; // skip
			}
			Vector3d candTan = cand.curve.getTangent(0.0);
			double candTanLen = Util3D.safeNormalize(candTan, 1e-09);
			if (candTanLen == 0.0) {
				continue;
			}
			if (!Util3D.testParallel(tan, candTan, 1e-06)) {
				continue;
			}
			// The overlap is a parameter span, so the width threshold minWidthLen was divided by
			// the tangent length to match.
			if (getOverlapAmount2d(edge, cand) <= minWidthLen) {
				continue; // not enough overlap
			}
			double candPos = pos.applyAsDouble(cand);
			if (theUtil.lt(candPos, start, 0.001)) {
				continue;
			}
			double dist = Math.abs(candPos - start);
			if (dist > props.maxStairTreadGap) {
				continue;
			}
			double candZ = getZ(cand);
			if (theUtil.eq(candZ, startZ, 1e-06) || (Math.abs(candZ - startZ) > props.maxStairRiser)) {
				continue;
			}
			// confirm is pointing in 'right' direction
			List<EdgeUse> uses2 = cand.faces.get(0).getUses(cand);
			if (uses2.size() != 1) {
				continue;
			}
			Vector3d normal2 = getEdgeNormal(uses2.get(0), false);
			if (normal2 == null) {
				continue;
			}
			// The candidate's left normal must not oppose this edge's right normal, so both edges
			// face across the same gap.
			if (normal2.dot(normal) < 0.0) {
				continue; // not going same direction
			}
			doCommit.accept(cand, candPos, dist);
		}
		return result;
	}

	/**
	 * The plan length squared; comparing squares avoids a square root in the width test of
	 * findStairStep.
	 */
	private static double getWidthSq(Edge edge) {
		return Util2D.distanceSq(edge.v1.loc.x, edge.v1.loc.y, edge.v2.loc.x, edge.v2.loc.y);
	}

	private static double getWidth(Edge edge) {
		return Math.sqrt(getWidthSq(edge));
	}

	private static boolean testParallel(Edge ea, Edge eb) {
		return Util3D.testParallel(ea.curve.getTangent(0.0), eb.curve.getTangent(0.0), 1e-09);
	}

	/**
	 * Builds a graph of StairStep nodes around the start face. Each node is a region of faces
	 * joined across non-boundary edges, and two nodes are linked when getExtraStairEdges finds a
	 * step edge between them. The search expands only into regions reached through an edge in the
	 * stair's own group. The start node is created before the loop, so the return value is never
	 * null.
	 */
	private StairStep findStairStep(ExtractInfo info, Model model, int group, Face start) {
		Map<Face, Set<Face>> groupedFacesMap = new IdentityHashMap<>();
		// Memoises regions so that every face of a region maps to the same Set instance. The
		// identity-keyed maps below depend on that sharing.
		Function<Face, Set<Face>> groupFinder = (face) -> {
			Set<Face> set = groupedFacesMap.get(face);
			if (set == null) {
				set = new LinkedIdentityHashSet<>();
				getConnectedFaces(face, set::add);
				for (Face k : set) {
					groupedFacesMap.put(k, set);
				}
			}
			return set;
		};

		Deque<Set<Face>> faceSearch = new ArrayDeque<>();
		Set<Face> startGrouped = groupFinder.apply(start);
		faceSearch.push(startGrouped);
		Set<Set<Face>> touchedFacesGroups = new IdentityHashSet<>();
		touchedFacesGroups.add(startGrouped);

		double minWidthSq = info.eprops.minCompWidth * info.eprops.minCompWidth;
		// candidate edges are boundary edges of a single face, wide enough and flat
		Predicate<Edge> tooSmall = (e) -> (getWidthSq(e) < minWidthSq);
		Predicate<Edge> flatInPlan = (e) -> (theUtil.eq(e.v1.loc.z, e.v2.loc.z, 0.01));
		// A candidate edge is a boundary edge used once by exactly one face, at least minCompWidth
		// long in plan, with ends level within 0.01.
		Predicate<Edge> isCandEdge = (e) -> (e.partOfGroup(1) && e.faces.size() == 1
				&& (e.faces.get(0).getUses(e).size() == 1)
				&& !tooSmall.test(e)
				&& flatInPlan.test(e));

		Map<Set<Face>, StairStep> stairSteps = new IdentityHashMap<>();

		Function<Set<Face>, StairStep> getStairStep = (faces) -> {
			StairStep res = stairSteps.get(faces);
			if (res == null) {
				res = new StairStep(faces);
				stairSteps.put(faces, res);
			}
			return res;
		};

		// scan for connected groups, depth-first search
		while (!faceSearch.isEmpty()) {
			Set<Face> nextFaceGroup = faceSearch.pop();
			StairStep nextStep = getStairStep.apply(nextFaceGroup);
			for (Face nextFace : nextFaceGroup) {
				if (!nextFace.partOfGroup(group)) {
					continue;
				}
				for (FaceLoop eloop : nextFace.edgeLoops) {
					for (EdgeUse eu : eloop.edges) {
						if (!isCandEdge.test(eu.edge)) {
							continue; // not a good candidate
						}
						List<Edge> extraConnections = getExtraStairEdges(info, model, eu.edge, isCandEdge);
						for (Edge econn : extraConnections) {
							Face otherFace = econn.faces.get(0);
							Set<Face> otherFaceGroups = groupFinder.apply(otherFace);
							// connect the groups together
							StairStep otherStep = getStairStep.apply(otherFaceGroups);
							StairStepConnection connectionSrc = new StairStepConnection(nextStep, otherStep, eu.edge, econn);
							StairStepConnection connectionDest = connectionSrc.reverse();
							if (!nextStep.canConnect(connectionSrc)
									|| !otherStep.canConnect(connectionDest)) {
								continue; // can't connect in that direction
							}
							nextStep.connect(connectionSrc);
							otherStep.connect(connectionDest);
							// Connections are recorded even to regions outside the group, so a
							// stair can end on a floor. Only regions reached through a same-group
							// edge are searched further.
							if (touchedFacesGroups.add(otherFaceGroups) && econn.partOfGroup(group)) {
								faceSearch.push(otherFaceGroups);
							}
						}
					}
				}
			}
		}

		return stairSteps.get(startGrouped);
	}

	private static boolean isAStair(ImportedGeom geom) {
		switch (geom.getImportedType()) {
			case STAIR:
			case ESCALATOR:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Extracts all stairs - must be called *before* generateDoors.
	 *
	 * @param info -  extract info
	 * @param doorNameGen -  name generator
	 * @param model -  model to remove faces from
	 * @param groupToGeom -  map of group numbers to imported geom
	 * @param stairs -  where to put results
	 * @param markedEdgeConsumer -  consumer for edges touched (in committed result)
	 * @param freezeTest -  freeze test for the cleanup
	 * @return - model with any faces that are 'owned' by stairs removed
	 */
	private Model generateStairs(ExtractInfo info, NameGenerator doorNameGen, Model model,
			LinkedHashMap<Integer, ImportedGeom> groupToGeom, List<? super EgressStair> stairs,
			Consumer<Edge> markedEdgeConsumer, Predicate<Edge> freezeTest) {
		d_progress.nextStep(Intl.intl("Adding stairs"), -1);
		if (!info.getProp(EXTRACT_STAIRS)) {
			d_progress.skipStep();
			return model;
		}
		List<Entry<Integer, ImportedGeom>> stairGroups
				= groupToGeom.entrySet().stream()
						.filter(item -> (isAStair(item.getValue())))
						.collect(Collectors.toList());
		if (stairGroups.isEmpty()) {
			d_progress.skipStep();
			return model;
		}
		model = cleanup(model, freezeTest);

		d_progress.resetStep(stairGroups.size());

		LinkedIdentityHashSet<Face> keepFaces = new LinkedIdentityHashSet<>();

		for (Entry<Integer, ImportedGeom> geomEntry : stairGroups) {
			d_progress.increment();
			ImportedGeom geom = geomEntry.getValue();
			int group = geomEntry.getKey();

			List<Face> roots
					= model.getFaces(group).stream()
							.collect(Collectors.toCollection(ArrayList::new));

			// touched stops a face from being re-searched, both when it is popped twice and after
			// createStairs has marked it as part of a stair.
			Deque<Face> search = new ArrayDeque<>(roots);
			Set<Face> touched = new IdentityHashSet<>();

			while (!search.isEmpty()) {
				Face next = search.pop();
				if (!touched.add(next)) {
					continue;
				}
				StairStep step = findStairStep(info, model, group, next);
				if (step.connections.isEmpty()) {
					continue;
				}
				// create stairs
				Supplier<String> nameGen = () -> {
					// Stair names come from the same local generator as door names, so stairs and
					// doors share one name pool within an extraction.
					String name = info.eprops.nameFromImportedGeom ? doorNameGen.generateValidName(geom.getName()) : "";
					doorNameGen.registerName(name);
					return name;
				};
				// Step faces go into touched, so faces already used by a stair are not searched
				// again. End-step faces go into keepFaces and survive the deletion below.
				step.createStairs(info.eprops, nameGen, stairs::add, keepFaces::add, touched::add, markedEdgeConsumer);
			}
		}
		// remove faces
		Predicate<Face> totalRemovePred = (face) -> {
			if (!IntStream.of(face.groups).allMatch((groupNum) -> {
				ImportedGeom geom = groupToGeom.get(groupNum);
				return geom == null || isAStair(geom);
			})) {
				return false; // keep
			}
			return !keepFaces.contains(face);
		};
		List<Face> toFullyDelete
				= model.getFaces().stream()
						.filter(totalRemovePred)
						.collect(Collectors.toList());
		for (Face face : toFullyDelete) {
			model.deleteFace(face, true, true);
		}

		return model;
	}

	private static LineSeg toLineSeg(Edge edge) {
		return new LineSeg(edge.v1.loc, edge.v2.loc);
	}

	/**
	 * Extracts all doors
	 *
	 * @param info -  extract info
	 * @param doorNameGen -  name generator for doors
	 * @param geoms -  all imported geometry
	 * @param model -  model to remove faces from
	 * @param doors -  where to put results
	 * @param markedEdgeConsumer -  consumer for edges touched (in committed result)
	 * @param freezeTest -  freeze test for the cleanup
	 * @return - model with any faces that are 'owned' by doors removed
	 */
	private Model generateDoors(ExtractInfo info, NameGenerator doorNameGen,
			Collection<? extends ImportedGeom> geoms, Model model, List<? super EgressDoor> doors,
			Consumer<Edge> markedEdgeConsumer, Predicate<Edge> freezeTest) {
		d_progress.nextStep(Intl.intl("Adding doors"), -1);
		if (!info.getProp(EXTRACT_DOORS)) {
			d_progress.skipStep();
			return model;
		}
		Predicate<ImportedGeom> isDoorPred = (d) -> (d.isA(ImportType.DOOR));

		MerlinData md = info.md;

		Collection<? extends ImportedGeom> doorGeoms = theUtil.filter(geoms, isDoorPred);

		if (doorGeoms.isEmpty()) {
			d_progress.skipStep();
			return model;
		}

		d_progress.resetStep(doorGeoms.size());

		// first step: figure out which faces to remove and remove them
		Map<ImportedGeom, DoorInfo> doorMap = new IdentityHashMap<>();
		Function<ImportedGeom, Pair<IGeom, Boolean>> getGeometry = (geom) -> {
			// if geom has specified opening, use it otherwise use the door geometry
			IGeomNode openNode = geom.get(ImportedGeom.PROP_DOOR_VOID);

			if (openNode != null) {
				IGeom shape = openNode.flatten().getLocalGeom();
				if (shape.getNumPrims(IGeom.FACES) != 0) {
					return new Pair<>(shape, true);
				}
			}

			return new Pair<>(geom.getGeom().flatten().getLocalGeom(), false);
		};
		for (ImportedGeom geom : doorGeoms) {
			d_progress.increment();
			// find the min bounding box going *around* Z since doors are vertical
			Set<Point2d> points = new LinkedHashSet<>();
			Consumer<? super Point3d> addPoint = (p) -> {
				points.add(new Point2d(p.x, p.y));
			};
			Consumer<Point3d[]> addPoints = (pts) -> {
				for (Point3d p : pts) {
					addPoint.accept(p);
				}
			};
			Pair<IGeom, Boolean> doorSrc = getGeometry.apply(geom);

			for (IPrimitive prim : GeomUtil.explode(doorSrc.v1, IPrimitive.class)) {
				if (prim instanceof IFace) {
					IFace triface = (IFace) prim;
					addPoints.accept(triface.triangulate(md.simParams.faceError).vertices);
				} else if (prim instanceof ICurve) {
					ICurve curve = (ICurve) prim;
					addPoints.accept(curve.getSegments(md.simParams.edgeError).vertices);
				} else if (prim instanceof Point) {
					Point pt = (Point) prim;
					addPoint.accept(pt.loc);
				}
			}
			// a single point is not enough
			if (points.size() <= 1) {
				continue;
			}
			// build a box around the door and add into model as group
			Point2d[] bbPts = Util2D.getMinimumBoundingBox(points);
			assert bbPts.length == 4;
			if (bbPts.length != 4) {
				continue;
			}
			AABox bb = geom.getBounds();
			// The box reaches 0.1 below the door's lowest point and 1e-06 above its top, so a
			// floor level with the door's base lies inside the box height.
			double minZ = bb.getMinZ() - 0.1;
			double maxZ = bb.getMaxZ() + 1e-06;

			int thisDoor = info.nextId();
			// add the box faces and collect the box planes
			List<Plane3d> boxPlanes = new ArrayList<>(6);
			// Polygons with a zero normal are skipped entirely. Every accepted polygon both cuts
			// the model under the door id and adds a bounding plane for the hull test.
			BiConsumer<IPolygon, Boolean> makeSplit = (poly, ccw) -> {
				Vector3d norm = poly.getNormal(ccw);
				if (norm.lengthSquared() == 0.0) {
					return; // skip bad polygon
				}
				addFaceToModel(md, poly, ccw, model, thisDoor);
				boxPlanes.add(new Plane3d(norm, poly.getPoint(0, 0)));
			};
			// sides
			Point2d prev = bbPts[3];
			for (int i = 0; i < 4; ++i) {
				Point2d next = bbPts[i];
				makeSplit.accept(newPoly(prev.x, prev.y, minZ, next.x, next.y, minZ, next.x, next.y, maxZ, prev.x, prev.y, maxZ), true);
				prev = next;
			}
			// top
			makeSplit.accept(newPoly(bbPts[0].x, bbPts[0].y, maxZ, bbPts[1].x, bbPts[1].y, maxZ, bbPts[2].x, bbPts[2].y, maxZ, bbPts[3].x, bbPts[3].y, maxZ), true);
			// bottom
			makeSplit.accept(newPoly(bbPts[0].x, bbPts[0].y, minZ, bbPts[1].x, bbPts[1].y, minZ, bbPts[2].x, bbPts[2].y, minZ, bbPts[3].x, bbPts[3].y, minZ), false);

			// remove faces that only belong to the door box
			for (Face face : new ArrayList<>(model.getFaces(thisDoor))) {
				if (face.groups.length == 1) {
					model.deleteFace(face, true, true);
				}
			}
			// test if anything is leftover
			boolean hasFacesOrEdges = false;
			// The door id's edges that remain are where the box cut the floor. They become
			// boundary so that rooms split along the opening, and the door id is then removed from
			// the faces.
			for (Edge edge : model.getEdges(thisDoor)) {
				hasFacesOrEdges = true;
				edge.addGroup(1);
			}
			int[] groupDoor = {thisDoor};
			for (Face face : model.getFaces(thisDoor)) {
				hasFacesOrEdges = true;
				face.removeGroups(groupDoor);
			}

			if (!hasFacesOrEdges) {
				continue;
			}
			ConvexHull box = new ConvexHull(boxPlanes);
			// Candidate faces come from the hull's bounding test. Each one is deleted when an
			// interior point lies inside the box, which removes the floor under the door.
			List<Face> facesNearHull = model.findFaces((ITest) (cand) -> box.test((AABox) cand, 1e-06));
			checkCancelled();
			boolean deletedAny = false;
			// delete faces inside the door box
			for (Face maybeFace : facesNearHull) {
				Point3d pt = model.findPointInFace(maybeFace);
				if (pt != null) {
					if (box.classify(pt, 1e-06) == ConvexHull.PointClassify.INSIDE) {
						deletedAny = true;
						model.deleteFace(maybeFace, true, true);
					}
				}
			}
			doorMap.put(geom, new DoorInfo(thisDoor, deletedAny, doorSrc.v2));
		} // for each geom
		// make components
		Model cleaned = cleanup(model, freezeTest);

		// horizontal direction of an edge, or null if vertical
		Function<Edge, Vector3d> getIndoorsVector = (edge) -> {
			Vector3d candDir = Util3D.vector(edge.v1.loc, edge.v2.loc);
			candDir.z = 0.0;
			double lenDir = Util3D.safeNormalize(candDir, 0.0);
			if (lenDir == 0.0) {
				return null;
			}
			return candDir;
		};

		for (ImportedGeom geom : doorGeoms) {
			checkCancelled();
			DoorInfo doorInfo = doorMap.get(geom);
			if (doorInfo == null) {
				continue;
			}
			int group = doorInfo.edgeId;
			List<Edge> geomEdges
					= new ArrayList<>(theUtil.filter(cleaned.getEdges(group),
							(edge) -> (getIndoorsVector.apply(edge) != null)));
			if (geomEdges.isEmpty()) {
				continue;
			}
			Consumer<Edge> addSingleEdgeDoor = (edge) -> {
				String name = info.eprops.nameFromImportedGeom ? doorNameGen.generateValidName(geom.getName()) : "";
				doorNameGen.registerName(name);
				LineSeg3D road = new LineSeg3D(edge.v1.loc, edge.v2.loc);
				markedEdgeConsumer.accept(edge);
				doors.add(new EgressDoor(name, false, null, null, road, road, new Point3d[]{edge.v1.loc, edge.v2.loc}));
			};
			// compare against door direction
			Vector3d indoors = geom.get(ImportedGeom.PROP_DOOR_DIR);
			// The score is |indoors · edgeDir|, 0 for an edge across the door direction and 1 for
			// one along it. Without a door direction every edge scores 0, and the sort then orders
			// by length alone.
			ToDoubleFunction<Edge> angleTest;
			if (indoors != null) {
				angleTest = (edge) -> {
					Vector3d edgeDir = getIndoorsVector.apply(edge);
					return Math.abs(indoors.dot(edgeDir));
				};
			} else {
				angleTest = (edge) -> (0.0);
			}
			// sort by angle
			Collections.sort(geomEdges, (a, b) -> {
				double ai = angleTest.applyAsDouble(a);
				double bi = angleTest.applyAsDouble(b);
				int res = theUtil.compare(ai, bi, 1e-06);
				if (res != 0) {
					return res;
				}
				// longest edge first
				return Double.compare(b.curve.length(), a.curve.length());
			});
			// in sorted order, keep the edges that are within margin of the first
			double angleMargin = angleTest.applyAsDouble(geomEdges.get(0));
			// Keeps edges on one face that are not internal, have a right normal, and score within
			// 0.001 of the best-aligned edge.
			List<Edge> featureEdges
					= geomEdges.stream()
							.filter(edge -> (edge.faces.size() == 1))
							.filter((edge) -> !(edge.faces.get(0).isInternalEdge(edge)))
							.filter((edge) -> (getEdgeNormal(edge, true) != null))
							.filter((edge) -> (theUtil.le(angleTest.applyAsDouble(edge), angleMargin, 0.001)))
							.collect(Collectors.toCollection(ArrayList::new));
			if (featureEdges.isEmpty()) {
				continue;
			}
			if (featureEdges.size() == 1) {
				addSingleEdgeDoor.accept(featureEdges.get(0));
				continue;
			}
			// pair up facing edges
			List<Edge[]> pairs = new ArrayList<>();
			IdentityHashSet<Edge> doneEdges = new IdentityHashSet<>();
			for (Edge candEdge : featureEdges) {
				if (!doneEdges.add(candEdge)) {
					continue;
				}
				Vector3d candNorm = getEdgeNormal(candEdge, true);
				assert candNorm != null; // should have been culled

				Edge bestEdge = null;
				double bestOverlap = -Double.MAX_VALUE;

				for (int ix = 1; ix < featureEdges.size(); ++ix) {
					Edge otherEdge = featureEdges.get(ix);
					Vector3d otherNorm = getEdgeNormal(otherEdge, false);
					assert otherNorm != null;
					if (!theUtil.eq(candNorm.dot(otherNorm), 1.0, 0.001)) {
						continue;
					}
					double overlap = getOverlapAmount2d(candEdge, otherEdge);
					if (theUtil.le0(overlap, 0.001)) {
						continue; // no overlap
					}
					if (bestEdge == null || overlap > bestOverlap) {
						bestEdge = otherEdge;
						bestOverlap = overlap;
					}
				}
				if (bestEdge == null) {
					pairs.add(new Edge[]{candEdge});
				} else {
					doneEdges.add(bestEdge);
					pairs.add(new Edge[]{candEdge, bestEdge});
				}
			}
			Predicate<ImportedGeom> obstFilter = getObstFilter(info);
			// pairFilter is true when a body cannot pass between the pair. The comparator ranks
			// passable entries first, then the highest score: length times overlap for a pair,
			// plain length for a single edge. Each edge adds at least one entry, so pairs is never
			// empty here and get() succeeds.
			Predicate<Edge[]> pairFilter = (ar) -> {
				Edge first = ar[0];
				Edge second = (ar.length > 1) ? ar[1] : first;
				return !canReach(info, first, second, obstFilter);
			};
			ToDoubleFunction<Edge[]> score = (ar) -> {
				double candL = ar[0].v1.loc.distance(ar[0].v2.loc);
				if (ar.length == 1) {
					return candL;
				}
				double candO = getOverlapAmount2d(ar[0], ar[1]);
				return candL * candO;
			};
			Edge[] best = pairs.stream().min((a, b) -> {
				// prefer the one that can be reached
				boolean sa = pairFilter.test(a);
				if (sa != pairFilter.test(b)) {
					return sa ? 1 : -1;
				}
				// else, prefer the highest score
				double scoreA = score.applyAsDouble(a);
				return Double.compare(score.applyAsDouble(b), scoreA);
			}).get();
			if (best.length == 1) {
				addSingleEdgeDoor.accept(best[0]);
				continue;
			}
			Edge firstEdge = best[0];
			Edge secondEdge = best[1];
			double[][] overlap = getOverlap2d(firstEdge, 0.0, 1.0, secondEdge, 0.0, 1.0);
			// Applies only to door bodies with a width set. Each range is narrowed, centred, to
			// that width. For an edge 2.0 long and a width of 0.9, t is 0.45, so [0,1] becomes
			// [0.275, 0.725]. A range already narrower is left alone.
			if (!doorInfo.geomFromOpening) {
				// if door width set and we are not using the opening, use door width as override
				UnitDouble doorWidth = geom.get(ImportedGeom.PROP_DOOR_WIDTH);
				if (doorWidth != null) {
					double length = doorWidth.get(Geometry.LU);
					BiConsumer<Edge, double[]> setLen = (edge, ov) -> {
						double rawLen = edge.v1.loc.distance(edge.v2.loc);
						double t = length / rawLen;
						double curLen = Math.abs(ov[1] - ov[0]);
						if (curLen <= t) {
							return;
						}

						double mp = (ov[1] + ov[0]) * 0.5;
						double halfT = t * 0.5;
						ov[0] = mp - halfT;
						ov[1] = mp + halfT;
					};
					setLen.accept(firstEdge, overlap[0]);
					setLen.accept(secondEdge, overlap[1]);
				}
			}
			Point3d[] cap
					= StrutUtil.calcStrutBoundaryFull(new LineSeg(firstEdge.v1.loc, firstEdge.v2.loc),
							new LineSeg(secondEdge.v1.loc, secondEdge.v2.loc),
							overlap[0][0], overlap[0][1], overlap[1][0], overlap[1][1]);
			if (cap == null) {
				continue;
			}
			String name = info.eprops.nameFromImportedGeom ? doorNameGen.generateValidName(geom.getName()) : "";
			doorNameGen.registerName(name);
			markedEdgeConsumer.accept(firstEdge);
			markedEdgeConsumer.accept(secondEdge);
			doors.add(new EgressDoor(name, false, null, null, new LineSeg3D(firstEdge.v1.loc, firstEdge.v2.loc),
					new LineSeg3D(secondEdge.v1.loc, secondEdge.v2.loc), cap));
		} // for each door
		return cleaned;
	}

	/**
	 * Runs RoomUtil.cleanup with every cleanup flag and full group-id matching, returning the
	 * model it produces. Callers keep that returned model.
	 */
	private static Model cleanup(Model model, Predicate<Edge> freeze) {
		theTimer timer = new theTimer();
		Model result = RoomUtil.cleanup(model, RoomUtil.CLEANUP_ALL | RoomUtil.MATCH_ALL_GROUP_IDS, freeze, true);
		System.out.printf("room cleanup complete: %g s%n", timer.curr());
		return result;
	}

	/**
	 * Reads the coordinates as x, y, z triples; newPoly(0,0,0, 1,0,0, 1,1,0) gives a three-point
	 * polygon.
	 */
	private static IPolygon newPoly(double... coords) {
		Point3d[] pts = new Point3d[coords.length / 3];
		int ixA = 0;
		int ixB = 0;
		while (ixA < coords.length) {
			double x = coords[ixA++];
			double y = coords[ixA++];
			double z = coords[ixA++];
			pts[ixB++] = new Point3d(x, y, z);
		}
		return PolyUtil.newPoly(pts);
	}

	/**
	 * Generates room faces from floor faces.  Each imported geom gets its own
	 * face group.  CCW is positive.
	 *
	 * @param info -  extract info
	 * @param objs -  imported objects that represent floor
	 * @return - model+map (group to imported geom)
	 * @throws CancellationException
	 */
	private Pair<Model, LinkedHashMap<Integer, ImportedGeom>> generateFloor(ExtractInfo info,
			Collection<? extends ImportedGeom> objs)
			throws ExtractException, CancellationException {
		ExtractProps props = info.eprops;

		double headHeight = props.headHeight;

		Collection<GeomFace> candidateFaces = findFloorFaces(info, objs);
		if (candidateFaces.isEmpty()) {
			throw new ExtractException(ExtractException.Type.NO_VALID_FACES);
		}

		Vector3d upDir = new Vector3d(0.0, 0.0, headHeight);

		Map<ImportedGeom, Integer> geomToGroup = new IdentityHashMap<>();
		LinkedHashMap<Integer, ImportedGeom> groupToGeom = new LinkedHashMap<>();

		d_progress.nextStep(Intl.intl("Adding floor faces"), candidateFaces.size());

		// generate
		Model model = new Model();
		for (GeomFace geomface : candidateFaces) {
			d_progress.increment();
			Integer groupNum
					= geomToGroup.computeIfAbsent(geomface.geom,
							(geom) -> {
								int id = info.nextId();
								groupToGeom.put(id, geom);
								return id;
							});
			addFaceToModel(info.md, geomface.face, (geomface.orient == Orient.CCW), model, groupNum);
		}
		// subtract obstructions within head height
		subtractObstructions(info, model, upDir, Integer.MAX_VALUE);

		if (props.get(DEL_SMALL_ROOMS)) {
			removeSmallRooms(info, model);
		}

		if (props.get(DEL_ROOMS_IN_SOLIDS)) {
			removeFacesInSolids(info, model);
		}

		return new Pair<>(model, groupToGeom);
	}

	/**
	 * The angle between the normal and +z: (0,0,1) gives 0, (1,0,0) gives π/2, and (0,0,-1) gives
	 * π. findFloorFaces tests both this angle and π minus it.
	 */
	private static double getSlopeRad(Vector3d norm) {
		return Math.PI / 2.0 - Math.atan2(norm.z, Math.sqrt(norm.x * norm.x + norm.y * norm.y));
	}

	/**
	 * Rethrows a worker's cancellation as itself so callers see the usual CancellationException.
	 * Any other worker failure is wrapped in a RuntimeException.
	 */
	private <T> void mtproc(MTProcessor proc, List<T> items, IProc<T> handler) throws CancellationException {
		try {
			proc.process(items, handler);
		} catch (ExecutionException ex) {
			if (ex.getCause() instanceof CancellationException) {
				throw (CancellationException) ex.getCause();
			}
			throw new RuntimeException(ex.getCause());
		}
	}

	/**
	 * Runs in three phases. First, in parallel, it finds the obstructions above each face, up to
	 * upDir. Second, in parallel, each affected face is copied into a private model, and each
	 * obstruction's polygons are clipped to the slab over the face, projected straight down onto
	 * it and subtracted. Third, serially, the changed faces are replaced by what remains of them.
	 */
	private void subtractObstructions(ExtractInfo info, Model model, Vector3d upDir, int originalObjectGroup)
			throws CancellationException {
		{
			d_progress.nextStep(Intl.intl("Finding overhead obstructions"), model.getFaces().size());

			MTProcessor proc = new MTProcessor(Runtime.getRuntime().availableProcessors(),
					MTProcessor.Schedule.GUIDED, new MTListProcessorPool());

			// find all obstructions above each face, up to head height
			MerlinData md = info.md;
			FaceCache faceCache = info.faceCache;
			int opts = info.eprops.searchOptions;

			// Brings the spatial index up to date once, before many threads query it.
			md.geomLocation.updateDirty();

			Predicate<ImportedGeom> relObstFilter = getObstFilter(info);

			// one locator per thread
			@SuppressWarnings("unchecked")
			Locator<ImportedGeom>[] locators = new Locator[proc.getNumThreads()];
			for (int i = 0; i < proc.getNumThreads(); ++i) {
				locators[i] = new Locator<>(ImportedGeom.class, relObstFilter);
			}

			List<Pair<Pair<Face, AABox>, Collection<Pair<ImportedGeom, AABox>>>> obsts = new ArrayList<>();

			mtproc(proc, new ArrayList<>(model.getFaces()),
					(f, threadIx, itemIx) -> {
						d_progress.increment();

						AABox faceBB = f.getBounds();
						AABox obstBB = new AABox(faceBB.getMin(), Util3D.add(faceBB.getMax(), upDir));

						Locator<ImportedGeom> local = locators[threadIx];
						local.reset(obstBB);
						md.geomLocation.getLocator().find(local.test, local.result, opts);

						if (local.getResult().isEmpty()) {
							// nothing intersects
							return;
						}

						// Obstructions are keyed by plan area and then read largest first, so big
						// obstructions tend to consume a face early and the rest are skipped.
						TreeMap<Double, Pair<ImportedGeom, AABox>> working = new TreeMap<>(s_areaComp);

						for (ImportedGeom o : local.getResult()) {
							checkCancelled();
							AABox bb = o.getBounds();
							double area = bb.getWidth() * bb.getDepth();
							working.put(area, new Pair<>(o, bb));
						}

						// largest plan area first
						NavigableMap<Double, Pair<ImportedGeom, AABox>> ordered = working.descendingMap();

						synchronized (obsts) {
							obsts.add(new Pair<>(new Pair<>(f, obstBB), ordered.values()));
						}
					});

			// The total polygon count across all face/obstruction pairs sizes the progress bar for
			// the subtraction step.
			int faceCount = 0;

			for (Pair<Pair<Face, AABox>, Collection<Pair<ImportedGeom, AABox>>> pair : obsts) {
				for (Pair<ImportedGeom, AABox> p : pair.v2) {
					faceCount += faceCache.getFaces(p.v1).size();
				}
			}

			d_progress.nextStep(Intl.intl("Subtracting obstructions"), faceCount);

			// faces that changed are replaced by the faces of their subtracted copy
			List<Face> facesAffected = new ArrayList<>();
			List<Collection<Face>> newFaces = new ArrayList<>();

			mtproc(proc, obsts, (work, threadIx, itemIx) -> {
				checkCancelled();

				Face me = work.v1.v1;
				AABox myOrigBounds = work.v1.v2;
				Collection<Pair<ImportedGeom, AABox>> sortedAll = work.v2;

				Plane3d myPlane = me.plane;
				// The plane is flipped if needed so its normal points up, making positive values
				// mean above the floor for the clipping below.
				if (myPlane.z < 0.0) {
					myPlane = myPlane.negate();
				}

				Plane3d planeUp = myPlane.transformBy(Util.translateMat(upDir.x, upDir.y, upDir.z));

				Model compacted = new Model();
				compacted.addFace(me, new int[0]);

				Plane3d plane = me.plane;

				double planeZ = plane.z;
				double planeZRecip = 1.0 / planeZ;

				// projects points vertically onto the face plane
				Matrix4d zTransform
						= new Matrix4d(1.0, 0.0, 0.0, 0.0,
								0.0, 1.0, 0.0, 0.0,
								-plane.x * planeZRecip, -plane.y * planeZRecip, 0.0, -plane.w * planeZRecip,
								0.0, 0.0, 0.0, 1.0);

				boolean changed = false;

				AABox check = new AABox();

				Iterator<Pair<ImportedGeom, AABox>> obstIt = sortedAll.iterator();
				while (obstIt.hasNext()) {
					Pair<ImportedGeom, AABox> curObstPair = obstIt.next();
					checkCancelled();
					AABox myObstBounds = curObstPair.v2;

					Point3d[] myObstVerts = myObstBounds.getVerts();

					// reject if below
					PlaneCat belowTest = categorizePointsForSubtract(myPlane, myObstVerts);
					// A bounding box wholly on or below the face plane, or wholly on or above the
					// raised plane, cannot block head room and is skipped without reading its
					// polygons.
					if (belowTest.equals(PlaneCat.PLANE_BELOW) || belowTest.equals(PlaneCat.PLANE_ALIGNED)) {
						continue;
					}
					// reject if above
					PlaneCat aboveTest = categorizePointsForSubtract(planeUp, myObstVerts);
					if (aboveTest.equals(PlaneCat.PLANE_ABOVE) || aboveTest.equals(PlaneCat.PLANE_ALIGNED)) {
						continue;
					}

					Collection<Pair<IPolygon, Orient>> polys = faceCache.getFaces(curObstPair.v1);

					// When the whole bounding box lies strictly between the two planes, its
					// polygons need no clipping.
					if (belowTest.equals(PlaneCat.PLANE_ABOVE) && aboveTest.equals(PlaneCat.PLANE_BELOW)) {
						// entirely between the planes, no clipping needed
						int ix2 = 0;
						for (Pair<IPolygon, Orient> o : polys) {
							d_progress.increment();

							IPolygon poly = o.v1;

							check.reset();
							poly.getBoundingBox(check);

							// Polygons whose boxes miss the face's column are skipped, though they
							// still count towards progress.
							if (!myOrigBounds.intersects(check, 1e-06)) {
								continue;
							}
							Point3d[] verts = getVerts(poly, false);
							changed |= projectAndSubtract(compacted, verts, poly.getPlane(true), me.plane, zTransform, originalObjectGroup);
							if (compacted.getFaces().isEmpty()) {
								// nothing left, skip the rest
								d_progress.increment(polys.size() - ix2 - 1);
								break;
							}
							++ix2;
						}
					} else {
						List<IPolygon> inList = new ArrayList<>(2);
						List<IPolygon> outList = new ArrayList<>(2);

						int ix2 = 0;
						for (Pair<IPolygon, Orient> o : polys) {
							d_progress.increment();

							IPolygon poly = o.v1;
							check.reset();
							poly.getBoundingBox(check);

							if (!myOrigBounds.intersects(check, 1e-06)) {
								continue;
							}
							Point3d[] verts = getVerts(poly, false);
							PlaneCat belowTestCur = categorizePointsForSubtract(myPlane, verts);
							if (belowTestCur.equals(PlaneCat.PLANE_BELOW) || belowTestCur.equals(PlaneCat.PLANE_ALIGNED)) {
								continue;
							}
							PlaneCat aboveTestCur = categorizePointsForSubtract(planeUp, verts);
							if (aboveTestCur.equals(PlaneCat.PLANE_ABOVE) || aboveTestCur.equals(PlaneCat.PLANE_ALIGNED)) {
								continue;
							}
							inList.clear();
							inList.add(poly);

							// Keeps the part above the face plane, then the part below the raised
							// plane. The list swap reuses both lists for each polygon without
							// allocating.
							if (belowTestCur.equals(PlaneCat.PLANE_INTERSECTING)) {
								outList.clear();
								for (IPolygon i : inList) {
									clipFace(i, myPlane, true, outList);
								}
								// swap
								List<IPolygon> tmp = inList;
								inList = outList;
								outList = tmp;
							}
							if (aboveTestCur.equals(PlaneCat.PLANE_INTERSECTING)) {
								outList.clear();
								for (IPolygon i : inList) {
									clipFace(i, planeUp, false, outList);
								}
								// swap
								List<IPolygon> tmp = inList;
								inList = outList;
								outList = tmp;
							}
							Plane3d slicePlane = poly.getPlane(true);
							for (IPolygon slice : inList) {
								Point3d[] verts2 = getVerts(slice, false);
								changed |= projectAndSubtract(compacted, verts2, slicePlane, me.plane, zTransform, originalObjectGroup);
							}
							if (compacted.getFaces().isEmpty()) {
								// nothing left, skip the rest
								d_progress.increment(polys.size() - ix2 - 1);
								break;
							}
							++ix2;
						}
					}
					// Once the face is consumed, the remaining obstructions are skipped, and their
					// polygon counts are added to progress so the bar still reaches its total.
					if (compacted.getFaces().isEmpty()) {
						// nothing left, skip the remaining obstructions
						int skip2 = 0;
						while (obstIt.hasNext()) {
							skip2 += faceCache.getFaces(obstIt.next().v1).size();
						}
						d_progress.increment(skip2);
						break;
					}
				}
				// if something changed commit the changes
				if (!changed) {
					return;
				}
				// The two lists are filled in separate locks, so their orders need not match. The
				// serial phase only deletes every affected face and adds every replacement piece,
				// so it does not rely on pairing.
				synchronized (facesAffected) {
					facesAffected.add(me);
				}
				synchronized (newFaces) {
					newFaces.add(compacted.getFaces());
				}
			});

			for (Face f : facesAffected) {
				model.deleteFace(f, true, true);
			}
			for (Collection<Face> faces : newFaces) {
				model.add(faces, Collections.emptyList(), Collections.emptyList());
			}
		}
	}

	/**
	 * Retrieves the outer loop vertices for a face
	 *
	 * @param face -  face to get vertices for
	 * @return - outer loop vertices, or empty array if no outer loop
	 */
	private static Point3d[] getOuterVerts(Face face) {
		// One vertex per edge use, taken from each use's starting vertex, so a loop of n edges
		// gives n points.
		FaceLoop loop = face.outerLoop();
		if (loop == null) {
			return new Point3d[0];
		}
		List<Point3d> verts = new ArrayList<>(loop.edges.size());
		for (EdgeUse eu : loop.edges) {
			verts.add(eu.v1().loc);
		}
		return verts.toArray(new Point3d[verts.size()]);
	}

	private static Point3d[] getVerts(IPolygon poly, boolean ccw) {
		return PolyUtil.getAllVerts(poly, ccw);
	}

	/**
	 * Splits a face into parts across plane p (point above is positive). If part of the poly touches the plane it is treated as positive
	 *
	 * @param face -  polygon to clip
	 * @param p -  plane for slicing
	 * @param positive -  only include positive results
	 * @param result -  result list, results are appended
	 */
	private static void clipFace(IPolygon face, Plane3d p, boolean positive, Collection<IPolygon> result) {
		// non-convex polygons are split into triangles first
		if (!isConvex(face)) {
			for (Triangle tri : GeomUtil.convertToTriangles(0.0, face)) {
				clipFace(tri, p, positive, result);
			}
			return;
		}
		assert face.getNumLoops() == 1;

		int count = face.getNumPoints(0);
		List<Point3d> out = new ArrayList<>(count);
		for (int ix = 0; ix < count; ++ix) {
			Point3d p0 = face.getPoint(0, ix);
			Point3d p1 = face.getPoint(0, (ix + 1) % count);
			boolean s0 = theUtil.ge0(p.dot(p0), 1e-06);
			boolean s1 = theUtil.ge0(p.dot(p1), 1e-06);
			if (s0 == positive) {
				out.add(p0);
			}
			if (s0 != s1) {
				Point3d crossing = Inter3D.lineSegPlaneIntersection(p0, p1, p, 0.0);
				if (crossing != null) {
					out.add(crossing);
				}
			}
		}
		// Fewer than three points means nothing is left on the requested side, so nothing is
		// appended.
		if (out.size() > 2) {
			result.add(PolyUtil.newPoly(out.toArray(new Point3d[out.size()])));
		}
	}

	/**
	 * @param poly -  polygon to check
	 * @return - true if is convex (polygons with holes are never convex)
	 */
	private static boolean isConvex(IPolygon poly) {
		// Triangles are convex by definition. Larger single-loop polygons go to Util3D.isConvex
		// with a 1e-06 tolerance.
		if (poly.getNumLoops() > 1) {
			return false;
		}
		Point3d[] pts = PolyUtil.getAllVerts(poly, false);
		return (pts.length == 3) || (Util3D.isConvex(1e-06, pts));
	}

	//// GEOMETRY UTILS

	private enum PlaneCat {
		PLANE_ABOVE,
		PLANE_BELOW,
		PLANE_INTERSECTING,
		PLANE_ALIGNED
	}

	/**
	 * @param plane -  subject plane
	 * @param points -  points to categorize
	 * @return - side specifier
	 */
	private static PlaneCat categorizePointsForSubtract(Plane3d plane, Point3d... points) {
		int onPlane = 0;
		int front = 0;
		int back = 0;
		for (Point3d vert : points) {
			double val = plane.dot(vert);

			if (theUtil.eq0(val, 1e-06)) {
				++onPlane;
			} else if (val > 0.0) {
				++front;
			} else {
				++back;
			}
		}
		if (front == points.length) {
			return PlaneCat.PLANE_ABOVE;
		}
		if (onPlane == points.length) {
			return PlaneCat.PLANE_ALIGNED;
		}
		if (back + onPlane == points.length) {
			return PlaneCat.PLANE_BELOW;
		}
		return PlaneCat.PLANE_INTERSECTING;
	}

	/**
	 * Projects a polygon vertically onto the face plane and subtracts it from the model.
	 * Vertical polygons are added as edges only.
	 *
	 * @param compacted -  model holding the face
	 * @param toProject -  polygon points to project
	 * @param polygonAPlane -  plane of the projected polygon
	 * @param objectFacePolygonOriginPlane -  plane of the floor face
	 * @param originalCoplanarPlaneZSlice -  transform projecting onto the floor face plane
	 * @param groupID -  the group to store resulting edges in
	 * @return - true if changed
	 */
	private static boolean projectAndSubtract(
			Model compacted, Point3d[] toProject, Plane3d polygonAPlane,
			Plane3d objectFacePolygonOriginPlane, Matrix4d originalCoplanarPlaneZSlice,
			int groupID) {
		List<LineSeg3D> objectPerimeter = new ArrayList<>();

		for (int i = 0; i < toProject.length; ++i) {
			Point3d ep0 = toProject[i];
			Point3d ep1 = toProject[(i + 1) % toProject.length];

			LineSeg3D segOut = new LineSeg3D(
					Util3D.xform(originalCoplanarPlaneZSlice, ep0),
					Util3D.xform(originalCoplanarPlaneZSlice, ep1));
			objectPerimeter.add(segOut);
		}

		// subtract as a face unless the polygon is vertical
		if (!theUtil.eq0(polygonAPlane.z, 1e-06)) {
			int subGroup = Integer.MAX_VALUE - 1;
			if (addFaceToModel(compacted, subGroup, objectFacePolygonOriginPlane, objectPerimeter)) {
				double area = 0.0;
				for (Face f : new ArrayList<>(compacted.getFaces(subGroup))) {
					if (f.groups.length > 1) {
						area += f.getArea();
					}
					compacted.deleteFace(f, true, true);
				}
				return theUtil.gt0(area, 1e-06);
			}
		}
		{
			// A vertical polygon projects to a line, or the face insertion failed. Its outline is
			// added as edges: edges that touch a face move into groupID and stay as cuts, and
			// loose edges are deleted.
			int subGroup = Integer.MAX_VALUE - 2;
			addEdgesToModel(compacted, subGroup, objectPerimeter);
			boolean changed = false;
			List<Edge> extra = new ArrayList<>();
			for (Edge e : compacted.getEdges(subGroup)) {
				// keep edges that split faces, move them into the target group
				if (!e.faces.isEmpty()) {
					e.removeGroup(subGroup);
					e.addGroup(groupID);
					changed = true;
				} else {
					extra.add(e);
				}
			}

			for (Edge del : extra) {
				compacted.deleteEdge(del, true);
			}
			return changed;
		}
	}

	/**
	 * Adds face to model, using settings from this action
	 *
	 * @param md -  data to grab settings from
	 * @param face -  face to be added
	 * @param outwardsWound -  if true, wound facing from the normal, else into the normal
	 * @param model -  model to add to
	 * @param group -  group to add faces to
	 * @return - true if model changed
	 */
	private static boolean addFaceToModel(MerlinData md, IFace face, boolean outwardsWound, Model model, int group) {
		return merlin.geom.GeomUtil.addFaceToModel(face, outwardsWound, model, group,
				md.simParams.edgeError, md.simParams.faceError);
	}

	private static boolean addFaceToModel(Model target, int group, Plane3d faceSlicePlane,
			Collection<? extends IParametric3D> crit) {
		return merlin.geom.GeomUtil.addFaceToModel(target, group, faceSlicePlane, crit);
	}

	private static void addEdgesToModel(Model target, int group, Collection<? extends IParametric3D> crit) {
		target.addEdges(group, crit);
	}

	// classes

	private static class Progress {

		private final TaskProgress d_progress;
		/**
		 * Matches the seven nextStep calls: floor faces, overhead search, subtraction, gap
		 * closing, stairs, doors and finishing. A skipped step still consumes its number.
		 */
		private final int d_totalSteps = 7;
		private int d_step = 0;
		private int d_progressIx = 0;

		public Progress() {
			d_progress = new TaskProgress();
		}

		public void reset() {
			d_step = 0;
			d_progress.reset();
		}

		/**
		 * @param count -  number of increments in the step, -1 if indeterminate
		 */
		public void resetStep(int count) {
			d_progress.setIndeterminate(count == -1);
			if (count != -1) {
				d_progress.reset(count);
			}
			d_progressIx = 0;
		}

		/**
		 * Shows a full bar for a step that has nothing to do. The step counter has already
		 * advanced in nextStep.
		 */
		public void skipStep() {
			d_progress.setIndeterminate(false);
			d_progress.reset(100);
			d_progress.setProgress(100);
		}

		public void nextStep(String msg, int count) {
			synchronized (d_progress) {
				++d_step;
				d_progress.setMessage(String.format(Intl.intl("Step %d/%d: %s"), d_step, d_totalSteps, msg));
				resetStep(count);
			}
		}

		public void increment() throws CancellationException {
			increment(1);
		}

		public void increment(int count) throws CancellationException {
			synchronized (d_progress) {
				d_progressIx += count;
				set(d_progressIx);
			}
		}

		public void set(int value) throws CancellationException {
			synchronized (d_progress) {
				if (value == -1) {
					d_progress.setIndeterminate(true);
				} else {
					d_progress.setIndeterminate(false);
					d_progress.setProgress(value);
					d_progress.check();
				}
			}
		}
	}

	/**
	 * edgeId is the door box's group id, which phase two uses to find the cut edges.
	 * geomFromOpening tells whether the opening geometry was used, which disables the width
	 * override.
	 */
	private static class DoorInfo {

		public final int edgeId;
		public final boolean facesFound;
		public final boolean geomFromOpening;

		public DoorInfo(int edgeId, boolean facesFound, boolean geomFromOpening) {
			this.edgeId = edgeId;
			this.facesFound = facesFound;
			this.geomFromOpening = geomFromOpening;
		}
	}

	private static class ExtractInfo {

		public final MerlinData md;
		public final ExtractProps eprops;
		public final FaceCache faceCache;

		/**
		 * Ids start at 100, above the outside and boundary groups 0 and 1. nextId is called only
		 * from serial loops, in generateFloor and generateDoors.
		 */
		public int nextid = 100;

		public ExtractInfo(MerlinData md, ExtractProps props) {
			this.md = md;
			eprops = props;
			faceCache = new FaceCache(md);
		}

		public int nextId() {
			return nextid++;
		}

		public <T> T getProp(Prop<T> prop) {
			return eprops.get(prop);
		}
	}

	/**
	 * A step is a region of faces shared with findStairStep's region map. Because a connection
	 * equals its reverse, each neighbour link is stored once per step, and the LinkedHashSet keeps
	 * the order in which links were found.
	 */
	private static class StairStep {

		public final Set<Face> faces;
		public final Set<StairStepConnection> connections = new LinkedHashSet<>();
		private Double d_z = null;

		public StairStep(Set<Face> faces) {
			this.faces = faces;
		}

		public boolean canConnect(StairStepConnection conn) {
			return true;
		}

		public void connect(StairStepConnection conn) {
			connections.add(conn);
		}

		private Collection<StairStepConnection> getConnections() {
			return connections;
		}

		public double getZLoc() {
			if (d_z == null) {
				d_z = calcZLoc();
			}
			return d_z;
		}

		/**
		 * Uses the highest horizontal face if there is one; otherwise the area-weighted centroid Z
		 * of the outer loops; otherwise the first vertex found; otherwise 0.
		 */
		private double calcZLoc() {
			OptionalDouble res
					= faces.stream()
							.filter((face) -> (theUtil.eq(Math.abs(face.plane.getNormal().z), 1.0, 1e-06)))
							.mapToDouble((face) -> (face.plane.getPointOnPlane().z))
							.max();

			if (res.isPresent()) {
				return res.getAsDouble();
			}

			double areaTot = 0.0;
			double weightedZ = 0.0;

			List<Point2d> pts2d = new ArrayList<>();
			List<Point3d> pts3d = new ArrayList<>();
			for (Face face : faces) {
				if (face.edgeLoops.isEmpty()) {
					continue;
				}
				Collection<? extends Vertex> outerLoopVerts = face.edgeLoops.get(0).getVerts();
				if (outerLoopVerts.isEmpty()) {
					continue;
				}

				pts2d.clear();
				pts3d.clear();

				for (Vertex v : outerLoopVerts) {
					pts2d.add(new Point2d(v.loc.x, v.loc.y));
					pts3d.add(v.loc);
				}

				Point3d centroid = Util3D.simplePolygonCentroid(theUtil.toArray(pts3d));
				if (centroid == null) {
					continue;
				}

				double faceArea = Math.abs(Util2D.simplePolygonArea(theUtil.toArray(pts2d)));

				areaTot += faceArea;
				weightedZ += faceArea * centroid.z;
			}
			if (areaTot != 0.0) {
				return weightedZ / areaTot;
			}
			for (Face face : faces) {
				for (FaceLoop fl : face.edgeLoops) {
					for (EdgeUse eu : fl.edges) {
						return eu.v1().loc.z;
					}
				}
			}
			return 0.0;
		}

		/**
		 * @param props - properties for building
		 * @param nameGen -  naming generator
		 * @param stairComp -  place for result
		 * @param commitEndFaces -  receives the faces of the first and last step of each stair
		 * @param commitStepFaces -  receives the faces of all steps of each stair
		 * @param markedEdgeConsumer -  handles edges that should be marked
		 */
		public void createStairs(ExtractProps props, Supplier<String> nameGen, Consumer<EgressStair> stairComp,
				Consumer<Face> commitEndFaces, Consumer<Face> commitStepFaces,
				Consumer<Edge> markedEdgeConsumer) {
			// Walks the step graph from its highest step. Each chain of steps linked through steps
			// with exactly two connections is grouped while the edges stay parallel, keep enough
			// overlap, and repeat the first rise and tread gap within 25%. Each chain becomes one
			// stair, and any branches start new chains.
			StairStep topStep = findTopStep();

			Deque<StairStepConnection> search = new ArrayDeque<>(topStep.getConnections());
			Set<StairStepConnection> done = new HashSet<>();

			double minWidth = props.minCompWidth;

			// group consecutive steps with the same direction, rise and run
			List<StairStep> groups = new ArrayList<>();
			List<Edge> groupEdges = new ArrayList<>();

			while (!search.isEmpty()) {
				StairStepConnection conn = search.pop();
				if (!done.add(conn)) {
					continue;
				}

				groups.clear();
				groups.add(conn.from);

				groupEdges.clear();
				groupEdges.add(conn.fromEdge);
				groupEdges.add(conn.toEdge);
				Vector3d normal = getEdgeNormal(conn.toEdge, true);
				ToDoubleFunction<Edge> pos = (e) -> (Util3D.dot(normal, e.v1.loc));
				double lastDist = Double.NaN;
				double startZ = getZ(conn.toEdge) - getZ(conn.fromEdge);
				double[] overlap = new double[]{0.0, 1.0};
				Edge overlapEdge = conn.fromEdge;
				// The overlap is kept as a parameter span on the first edge, so the minimum width
				// is converted to that edge's parameter scale.
				double minOverlapT = minWidth / getWidth(overlapEdge);
				while (conn.to.connections.size() == 2) {
					// find other edge
					Iterator<StairStepConnection> it = conn.to.getConnections().iterator();
					StairStepConnection a = it.next();
					StairStepConnection b = it.next();

					StairStepConnection next = (a.equals(conn)) ? b : a;
					if (done.contains(next)) {
						break; // backtracking
					}
					if (!testParallel(groupEdges.get(0), next.fromEdge)) {
						break;
					}

					Edge prevEdge = groupEdges.get(groupEdges.size() - 1);
					double[] newOverlap = getOverlap2dE1(overlapEdge, overlap[0], overlap[1], next.fromEdge, 0.0, 1.0);
					if (Math.abs(newOverlap[0] - newOverlap[1]) <= minOverlapT) {
						break; // not enough overlap
					}
					// detect step height
					double endZ = getZ(next.toEdge) - getZ(next.fromEdge);
					// The rise must match the chain's first rise within a quarter of the smaller
					// value. With 0.18 and 0.20 the tolerance is 0.045, so they match; 0.25
					// differs by 0.07 and ends the chain.
					if (!theUtil.eq(endZ, startZ, Math.abs(Math.min(endZ, startZ)) * 0.25)) {
						break;
					}
					// detect neighbour gap distance
					double curDist = pos.applyAsDouble(prevEdge);
					double neighGap = pos.applyAsDouble(next.fromEdge) - curDist;
					if (!Double.isNaN(lastDist)) {
						// The first gap sets lastDist, and later gaps must match it within a
						// quarter of the smaller value, as for rise.
						if (!theUtil.eq(neighGap, lastDist, Math.abs(Math.min(neighGap, lastDist)) * 0.25)) {
							break;
						}
					}
					overlap = newOverlap;
					if (Double.isNaN(lastDist)) {
						lastDist = neighGap;
					}
					// add step
					done.add(next);
					groups.add(next.from);
					groupEdges.add(next.fromEdge);
					groupEdges.add(next.toEdge);

					conn = next;
				}

				groups.add(conn.to);
				createStair(groups, groupEdges, stairComp, commitEndFaces, commitStepFaces,
						nameGen, markedEdgeConsumer);

				// find next source
				for (StairStepConnection con2 : conn.to.getConnections()) {
					if (done.contains(con2)) {
						continue;
					}
					search.push(con2);
				}
			}
		}

		/**
		 * Returns the reachable step with the highest area-weighted face Z. zTouched guards
		 * against cycles, since the graph need not be a tree.
		 */
		private StairStep findTopStep() {
			// find the step with the highest area-weighted Z

			ToDoubleFunction<Face> faceZ
					= (face) -> {
						// horizontal faces use the plane
						if (theUtil.eq(Math.abs(face.plane.getNormal().dot(GeomConstants.VEC3D_ZPOS)),
								1.0, 1e-09)) {
							return face.plane.getPointOnPlane().z;
						}
						// otherwise average the vertices
						int count = 0;
						double sum = 0.0;

						for (FaceLoop el : face.edgeLoops) {
							for (EdgeUse eu : el.edges) {
								sum += eu.v1().loc.z;
								++count;
							}
						}
						return sum / count;
					};
			ToDoubleFunction<StairStep> zPos
					= (step) -> {
						double areaSum = 0.0;
						double zPosSum = 0.0;
						for (Face face : step.faces) {
							double area = face.getArea();
							areaSum += area;
							zPosSum += faceZ.applyAsDouble(face) * area;

						}
						if (areaSum == 0.0) {
							return zPosSum;
						}
						return zPosSum / areaSum;
					};
			Deque<StairStep> zHunter = new ArrayDeque<>();
			zHunter.push(this);
			Set<StairStep> zTouched = new IdentityHashSet<>();
			zTouched.add(this);
			double zPosMaxVal = -Double.MAX_VALUE;
			StairStep topStep = null;
			while (!zHunter.isEmpty()) {
				StairStep step = zHunter.pop();
				double cur = zPos.applyAsDouble(step);
				if (cur > zPosMaxVal) {
					zPosMaxVal = cur;
					topStep = step;
				}
				// search connections, might not be tree
				for (StairStepConnection conn : step.getConnections()) {
					if (zTouched.add(conn.to)) {
						zHunter.push(conn.to);
					}
				}
			}
			return topStep;
		}

		/**
		 * Rise is height over the number of distinct levels minus one; run is depth over one
		 * fewer. For levels 0, 0.18, 0.36 and 0.54 the rise is 0.18, and with edge depths spanning
		 * 0.5 the run is 0.25. With only two levels, run is 1.6 times the rise.
		 */
		private void createStair(List<StairStep> all, List<Edge> edges,
				Consumer<EgressStair> stairComp, Consumer<Face> commitEnds,
				Consumer<Face> commitAll, Supplier<String> nameGen,
				Consumer<Edge> markedEdgeConsumer) {
			double[] zRange = new double[]{Double.MAX_VALUE, -Double.MAX_VALUE};
			double[] posRange = new double[]{Double.MAX_VALUE, -Double.MAX_VALUE};
			List<Double> zLevels = new ArrayList<>();
			// records the Z range and the distinct Z levels
			DoubleConsumer zPosRecord
					= (z) -> {
						if (z < zRange[0]) {
							zRange[0] = z;
						}
						if (z > zRange[1]) {
							zRange[1] = z;
						}
						for (Double a : zLevels) {
							if (theUtil.eq(z, a, 0.001)) {
								return;
							}
						}
						zLevels.add(z);
					};
			Edge outerEdge = edges.get(0);
			double[] overlap = new double[]{0.0, 1.0};
			zPosRecord.accept(getZ(outerEdge));
			zPosRecord.accept(getZ(edges.get(edges.size() - 1)));
			for (int i = 1; i < all.size() - 1; ++i) {
				zPosRecord.accept(all.get(i).getZLoc());
			}
			Vector3d normal = getEdgeNormal(edges.get(0), true);
			ToDoubleFunction<Edge> pos = (e) -> (Util3D.dot(normal, e.v1.loc));
			for (Edge e : edges) {
				if (e != outerEdge) {
					overlap = getOverlap2dE1(outerEdge, overlap[0], overlap[1], e, 0.0, 1.0);
				}
				double p = pos.applyAsDouble(e);
				if (p < posRange[0]) {
					posRange[0] = p;
				}
				if (p > posRange[1]) {
					posRange[1] = p;
				}
			}
			// Fewer than two distinct levels gives no rise, so no stair is made and no faces are
			// claimed.
			if (zLevels.size() <= 1) {
				// most likely degenerate
				return;
			}
			double depth = posRange[1] - posRange[0];
			double height = zRange[1] - zRange[0];
			double riserCount = zLevels.size() - 1;
			double stairRise;
			if (riserCount == 0) {
				stairRise = 0;
			} else {
				stairRise = height / riserCount;
			}
			double stairRun;
			if (riserCount <= 1) {
				stairRun = stairRise * 1.6;
			} else {
				stairRun = depth / (riserCount - 1);
			}
			Edge from = edges.get(0);
			Edge to = edges.get(edges.size() - 1);
			double[] overlap2 = getOverlap2dE1(to, 0.0, 1.0, from, overlap[0], overlap[1]);
			LineSeg fromOrig = toLineSeg(from);
			LineSeg toOrig = toLineSeg(to);

			Point3d[] shape
					= StrutUtil.calcStrutBoundaryFull(fromOrig, toOrig, overlap[0], overlap[1],
							overlap2[0], overlap2[1]);
			if (shape == null) {
				return;
			}
			// Faces are handed to the callbacks only once the stair shape exists. generateStairs
			// keeps the end faces and marks all step faces as searched.
			all.get(0).faces.forEach(commitEnds);
			all.get(all.size() - 1).faces.forEach(commitEnds);
			all.stream().flatMap((step) -> (step.faces.stream())).forEach(commitAll);

			String stairName = nameGen.get();
			EgressStair stair
					= new EgressStair(stairName, null, null, fromOrig, toOrig,
							new UnitDouble(stairRise, Geometry.LU),
							new UnitDouble(stairRun, Geometry.LU),
							shape);
			stairComp.accept(stair);

			markedEdgeConsumer.accept(from);
			markedEdgeConsumer.accept(to);
		}
	}

	private static class StairStepConnection {

		public final StairStep from;
		public final StairStep to;
		public final Edge fromEdge;
		public final Edge toEdge;

		public StairStepConnection(StairStep from, StairStep to, Edge fromEdge, Edge toEdge) {
			this.from = from;
			this.to = to;
			this.fromEdge = fromEdge;
			this.toEdge = toEdge;
		}

		/**
		 * Equality holds for the same link in either direction, and hashCode sums symmetric terms,
		 * so a connection and its reverse land in the same hash bucket.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof StairStepConnection)) {
				return false;
			}
			StairStepConnection other = (StairStepConnection) obj;
			return ((other.from == from)
					&& (other.to == to)
					&& (other.fromEdge == fromEdge)
					&& (other.toEdge == toEdge))
					|| ((other.from == to)
					&& (other.to == from)
					&& (other.fromEdge == toEdge)
					&& (other.toEdge == fromEdge));
		}

		@Override
		public int hashCode() {
			int hashProd = 0x00AFA983;
			return hashProd
					^ from.hashCode() + to.hashCode() + System.identityHashCode(fromEdge) + System.identityHashCode(toEdge);
		}

		public StairStepConnection reverse() {
			return new StairStepConnection(to, from, toEdge, fromEdge);
		}
	}

	/**
	 * Identity is the source object plus the face's index among its accepted faces; the polygon
	 * itself does not take part.
	 */
	private static class GeomFace {

		public final ImportedGeom geom;
		public final int faceix;
		public final IPolygon face;
		public final Orient orient;

		public GeomFace(ImportedGeom geom, IPolygon face, Orient orient, int faceix) {
			this.geom = geom;
			this.face = face;
			this.orient = orient;
			this.faceix = faceix;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(geom) + faceix;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof GeomFace)) {
				return false;
			}
			GeomFace g = (GeomFace) o;
			return (geom == g.geom) && (faceix == g.faceix);
		}
	}

	/**
	 * Caches each object's polygons with their orientation, and triangles made from them, so
	 * repeated tests do not rebuild geometry. The methods are synchronized because worker threads
	 * call them.
	 */
	private static class FaceCache {

		private final MerlinData md;
		private final Map<ImportedGeom, Collection<Pair<IPolygon, Orient>>> cache;
		private final Map<ImportedGeom, Collection<Pair<Triangle, Orient>>> triCache;

		public FaceCache(MerlinData md) {
			this.md = md;
			cache = new IdentityHashMap<>();
			triCache = new IdentityHashMap<>();
		}

		public synchronized Collection<Pair<IPolygon, Orient>> getFaces(ImportedGeom geom) {
			return cache.computeIfAbsent(geom, (g) -> {
				IGeomNode node = g.getGeom().flatten();
				IElemSource orients = (IElemSource) node.getLocalElements().get(Elements.ORIENT);
				List<IFace> faces = GeomUtil.explode(node.getLocalGeom(), IFace.class);
				List<Pair<IPolygon, Orient>> output = new ArrayList<>(faces.size());
				int ix = 0;
				for (IFace face : faces) {
					// Orientation is read per primitive index, and it applies to every triangle
					// split from a non-polygon face.
					Orient orient = (Orient) orients.getPrimElement(ix);

					if (face instanceof IPolygon) {
						IPolygon poly = (IPolygon) face;
						output.add(new Pair<>(poly, orient));
					} else {
						for (Triangle tri : GeomUtil.convertToTriangles(md.simParams.faceError, face)) {
							output.add(new Pair<>(tri, orient));
						}
					}
					++ix;
				}
				return output;
			});
		}

		public synchronized Collection<Pair<Triangle, Orient>> getTris(MerlinData md, ImportedGeom geom) {
			// Builds from getFaces and triangulates each polygon at faceError. The index array is
			// read three at a time, one triangle per triple.
			return triCache.computeIfAbsent(geom, (g) -> {
				Collection<Pair<IPolygon, Orient>> polys = getFaces(g);
				if (polys.isEmpty()) {
					return Collections.emptyList();
				}
				List<Pair<Triangle, Orient>> tris = new ArrayList<>();
				for (Pair<IPolygon, Orient> pair : polys) {
					Mesh mesh = pair.v1.triangulate(md.simParams.faceError);
					int i = 0;
					while (i < mesh.indices.length) {
						Point3d p0 = mesh.vertices[mesh.indices[i++]];
						Point3d p1 = mesh.vertices[mesh.indices[i++]];
						Point3d p2 = mesh.vertices[mesh.indices[i++]];
						Triangle tri = new Triangle(p0, p1, p2);
						tris.add(new Pair<>(tri, pair.v2));
					}
				}
				return tris;
			});
		}
	}

	/**
	 * A reusable per-thread search. reset swaps in a new box and clears the previous results
	 * before each find.
	 */
	private static class Locator<T extends IDisplayableGeomSrc> {

		public AABoxTest test;
		public final CollResult<IDisplayableGeomSrc, T> result;

		public Locator(Class<T> type, Predicate<T> filter) {
			this.result = new CollResult<>(type, filter);
			this.test = new AABoxTest(new AABox(), 1e-06);
		}

		private void reset(AABox bb) {
			this.test = new AABoxTest(bb, 1e-06);
			this.result.coll.clear();
		}

		public Collection<T> getResult() {
			return this.result.coll;
		}
	}

	/**
	 * Carries a user-facing message per failure type. run shows it in an error dialog.
	 */
	private static class ExtractException extends Exception {

		public enum Type {
			NO_VALID_FACES(Intl.intl("There was no geometry matching the specified criteria."));

			public final String msg;

			private Type(String msg) {
				this.msg = msg;
			}
		}

		public final Type type;

		public ExtractException(Type type) {
			super(type.msg);
			this.type = type;
		}
	}

	/**
	 * Utility class for encapsulating the properties
	 */
	public static class ExtractProps {

		public final IPropertySet props;

		public final double maxSlopeRad;
		public final boolean slopeInclusive;
		public final int searchOptions;
		public final double headHeight;
		public final double minCompWidth;
		public final double closeGapSize;
		public final boolean nameFromImportedGeom;
		public final double maxStairRiser;
		public final double maxStairTreadGap;
		public final double minRoomArea;

		/**
		 * Reads every setting once, converting lengths to Geometry.LU, angles to radians and the
		 * area to Geometry.LU squared, so the extraction code uses plain doubles.
		 */
		ExtractProps(IPropertySet props) {
			this.props = props;
			maxSlopeRad = get(MAX_SLOPE).get(SI.RADIAN);
			slopeInclusive = get(SLOPE_INCLUSIVE);
			searchOptions = get(SEARCH_OPTIONS);
			headHeight = get(HEAD_HEIGHT).get(Geometry.LU);
			minCompWidth = get(MIN_COMP_WIDTH).get(Geometry.LU);
			closeGapSize = get(CLOSE_GAP_TOLERANCE).get(Geometry.LU);
			nameFromImportedGeom = get(NAME_FROM_IMPORTED_GEOM);
			maxStairRiser = get(MAX_STAIR_RISER).get(Geometry.LU);
			maxStairTreadGap = get(MAX_STAIR_TREAD_GAP).get(Geometry.LU);
			minRoomArea = get(MIN_ROOM_AREA).get(Geometry.LU.pow(2));
		}

		public <T> T get(Prop<T> prop) {
			return props.get(prop);
		}
	}

	static theTimer timer = new theTimer();
	static double time = 0;
}
