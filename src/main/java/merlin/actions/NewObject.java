/*
 * Creates a named element and appends it to a composite in the data model, with undo, then may
 * open an editor for it. Each static hook configures one kind of element with lambdas that give
 * the root composite, the name generator, the editor dialog and the factory. add first asks for a
 * name and an optional base object while holding a read lock. It then creates and appends the
 * object under a write lock inside one undo step. When interactive, it opens the editor last. The
 * action is enabled only while the selection is a single instance of the configured composite
 * class.
 */
package merlin.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.NewDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

public class NewObject<T extends ICompElement> extends AMerlinOp implements IEventObserver {

	//
	//   UIHooks
	//
	public static final NewObject<OccProfile> NEW_PROFILE_OP = new NewObject<>(OccProfile.class, data -> data.profiles, data -> data.profNameGen, (mgr, sel) -> {ProfilesDlg dlg = new ProfilesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem()); dlg.init(MerlinApp.getApp().getData(), mgr, sel); dlg.doModal();}, Intl.intl("New Profile"), OccProfile.PROP_NAME, OccProfileComp.class, data -> newProfile(data));
	public static final UIHook UI_HOOK_PROFILE = new UIHook(NewObject.NEW_PROFILE_OP, Intl.intl("Add a Profile..."));
	public static final UIHook UI_HOOK_VEHICLE_SHAPE = new UIHook(new NewObject<>(VehicleShape.class, data -> data.vehicleShapes, data -> data.vehicleShapeNameGen, (mgr, sel) -> {VehicleShapesDlg dlg = new VehicleShapesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getData(), MerlinApp.getApp().getUnitSystem()); dlg.init(MerlinApp.getApp().getData(), mgr, sel); dlg.doModal();}, Intl.intl("New Vehicle Shape"), VehicleShape.PROP_NAME, VehicleShapeComp.class, data -> new VehicleShape()), Intl.intl("Add a Vehicle Shape..."));
	public static final UIHook UI_HOOK_ASSISTED_EVAC_TEAM = new UIHook(new NewObject<>(AssistedEvacTeam.class, data -> data.assistedEvacTeams, data -> data.assistedEvacTeamNameGen, (mgr, sel) -> {AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem()); dlg.init(MerlinApp.getApp().getData(), mgr, sel); dlg.doModal();}, Intl.intl("New Assisted Evacuation Team"), AssistedEvacTeam.PROP_NAME, AssistedEvacTeamComp.class, data -> new AssistedEvacTeam()), Intl.intl("Add an Assisted Evacuation Team..."));
	public static final UIHook UI_HOOK_OCCGROUP_TYPE = new UIHook(new NewObject<>(OccGroupTypeObj.class, data -> data.occGroupTypes, data -> data.occGroupTypeNameGen, (mgr, sel) -> {OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem()); dlg.init(MerlinApp.getApp().getData(), mgr, sel); dlg.doModal();}, Intl.intl("New Movement Group Template"), OccGroupTypeObj.PROP_NAME, OccGroupTypeObj.OccGroupTypeComp.class, data -> new OccGroupTypeObj()), Intl.intl("Add a Movement Group Template..."));

	//
	//   NewObject member vars
	//
	private String d_newMsg;
	/**
	 * Gives the default composite used when add runs non-interactively, and the root passed to the
	 * editor.
	 */
	private Function<MerlinData, Composite<? super T>> d_getRoot;
	private Function<MerlinData, INameGenerator> d_getNameGenerator;
	private Class<T> d_clazz;
	/**
	 * Property key used to read each sibling's name for the in-use check and passed on to the
	 * editor.
	 */
	private Object d_propName;
	private BiConsumer<EditObjects.CompositeManager<T>, T> d_createEditDlg;
	/**
	 * Composite class that must be the single exclusive selection for the action to be enabled.
	 */
	private Class<?> d_compClass;
	/**
	 * Factory used when the dialog returns no base object to clone.
	 */
	private Function<MerlinData, T> d_getNewObject;

	/**
	 * Used as the profile factory; it stores a random occupant colour as RGB floats in a Point3f.
	 */
	public static OccProfile newProfile(MerlinData data) {
		OccProfile prof = new OccProfile();
		Color color = MerlinUtil.newRandomOccColor();
		float[] rgb = new float[3];
		color.getColorComponents(rgb);
		prof.setProperty(OccProfile.PROP_COLOR, new Point3f(rgb));
		return prof;
	}

	public NewObject(
			Class<T> clazz,
			Function<MerlinData, Composite<? super T>> getRoot,
			Function<MerlinData, INameGenerator> getNameGenerator,
			BiConsumer<EditObjects.CompositeManager<T>, T> createEditDlg,
			String newMsg,
			Object propName,
			Class<?> compClass,
			Function<MerlinData, T> getNewObject) {
		super();
		d_clazz = clazz;
		d_getRoot = getRoot;
		d_getNameGenerator = getNameGenerator;
		d_createEditDlg = createEditDlg;
		d_newMsg = newMsg;
		d_propName = propName;
		d_compClass = compClass;
		d_getNewObject = getNewObject;
		// Registers for selection events on IMerlinObj, then sets the initial enabled state from
		// the current selection.
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(Events e) {
		setEnabled(MerlinApp.getApp().getData().selection.isSingleExclusive(d_compClass));
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		add(app, data, true);
	}

	public void add(MerlinApp app, MerlinData data, boolean interactive) {
		data.beginRead();
		Pair<String, T> pair;
		try {
			// The offered name is the generator's current name, and names already used in the
			// group the object goes into are refused.
			pair = promptForNewObject(app.getActiveFrame(), data, d_getNameGenerator.apply(data).getCurrentName(), interactive ? (Composite<?>)data.selection.getSelected(Composite.class).iterator().next() : d_getRoot.apply(data), d_clazz, d_newMsg, d_propName);
			// A null pair means the dialog was cancelled; the finally block still releases the
			// read lock.
			if (pair == null)
				return;
		} finally {
			data.endRead();
		}

		T newObj;
		data.beginWrite();
		// The target composite is looked up again under the write lock rather than carried over
		// from the read phase.
		try {
			//  This either gets the selected composite, or the default root.
			@SuppressWarnings("unchecked")
			Composite<? super T> comp = interactive ? (Composite<? super T>)data.selection.getSelected(Composite.class).iterator().next() : d_getRoot.apply(data);
			assert comp != null;

			newObj = newObj(data, pair.v2, pair.v1, d_clazz, d_newMsg, comp, d_getNameGenerator, d_getNewObject);
		} finally {
			data.endWrite();
		}

		// The editor opens only after endWrite, outside the lock.
		if (interactive)
			EditObjects.editObject(app, data, newObj, d_propName, d_getRoot.apply(data), d_createEditDlg, d_clazz);
	}

	public static <T extends ICompElement> T newObj(MerlinData data, T obj, String name, Class<T> clazz, String newMsg, Composite<? super T> comp, Function<MerlinData, INameGenerator> getNameGenerator, Function<MerlinData, T> getNewObject) {
		ICompElement newObj = null;
		// Clone-or-create, naming and the append share one undo step, and the finally block closes
		// it even when a step throws.
		Undo.begin(Intl.intl(newMsg));
		try {
			// A base object picked in the dialog is cloned so that it stays unchanged; otherwise
			// the factory makes a fresh object.
			newObj = (obj != null ? (T)obj.clone() : getNewObject.apply(data));
			newObj.setName(name);

			INameGenerator nameGen = getNameGenerator.apply(data);
			// The generator advances only when its offered name was kept, so a typed custom name
			// leaves the next offered name unchanged.
			if (name.equals(nameGen.getCurrentName()))
				nameGen.nextName();

			// Using the current member count as the index appends the object at the end of the
			// composite.
			final int at = comp.getMembers().size();
			AddObject.add(data, comp, at, newObj);
		} catch (Throwable ex) {
			throw ex;
		} finally {
			Undo.end(data);
		}

		@SuppressWarnings("unchecked")
		T ret = (T)newObj;
		return ret;
	}

	public static String promptForName(Component owner, MerlinData data, String initName, Composite<? extends ICompElement> comp, Class<? extends ICompElement> compClass, String newMsg, Object propName) {
		// Opens the plain name prompt, not the new-object dialog, so only the name is returned.
		Pair<String, ? extends ICompElement> pair = promptForNameOnEQ(data, owner, initName, getInUseNames(data, comp, propName), false, compClass, newMsg);
		return pair != null ? pair.v1 : null;
	}

	public static <T extends IMerlinObj> Pair<String, T> promptForNewObject(Component owner, MerlinData data, String initName, Composite<? extends ICompElement> comp, Class<T> compClass, String newMsg, Object propName) {
		return promptForNameOnEQ(data, owner, initName, getInUseNames(data, comp, propName), true, compClass, newMsg);
	}

	private static <T extends IMerlinObj> Pair<String, T> promptForNameOnEQ(MerlinData data, Component owner, String initName, Collection<String> inUse, boolean newObject, Class<T> compClass, String newMsg) {
		// The prompt runs as a Callable handed to data.ui, and whatever it returns is passed back
		// to the caller.
		return data.ui(new Callable<Pair<String, T>>() {
			@Override
			public Pair<String, T> call() throws Exception {
				return promptForName(owner, initName, inUse, newObject, compClass, newMsg);
			}
		});
	}

	/**
	 * Keeps asking until the name is acceptable or the user cancels, returning null on cancel.
	 * With initName "Profile1" and names in use {"Profile1", "Profile2"}, entering "" or
	 * "Profile2" shows an error and asks again, while "Profile1" is accepted because it is
	 * unchanged.
	 */
	private static <T extends IMerlinObj> Pair<String, T> promptForName(Component owner, String initName, Collection<String> inUse, boolean newObject, Class<T> compClass, String newMsg) {
		String ret = null;
		T obj = null;
		boolean isNameEntered = false;
		boolean isNameChanged = false;
		boolean isNameInUse = false;
		while (true) {
			// The new-object dialog also returns a base object; the plain input dialog leaves obj
			// null.
			if (newObject) {
				// NewDlg needs a Window, so a plain component is replaced by its enclosing window.
				Window w = owner instanceof Window ? (Window)owner : SwingUtilities.getWindowAncestor(owner);
				NewDlg<T> dlg = new NewDlg<>(w, MerlinApp.getApp().getData(), newMsg, initName, compClass);

				if (dlg.doModal() != 1)
					return null;
				else {
					ret = dlg.getName();
					obj = (T)dlg.getBaseObject();
				}
			} else {
				ret = JOptionPane.showInputDialog(owner, Intl.intl("Name"), initName);
				if (ret == null)
					return null;
			}

			isNameEntered = ret.length() > 0;
			isNameChanged = !initName.equals(ret);
			isNameInUse = inUse.contains(ret);

			if (!isNameEntered)
				JOptionPane.showMessageDialog(owner, Intl.intl("Please provide a name."), Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
			else if (isNameChanged && isNameInUse)
				JOptionPane.showMessageDialog(owner, String.format(Intl.intl("The name \"%s\" is already in use."), ret), Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);

			// Accept only a non-empty name that is not a changed name already in use.
			if (isNameEntered && !(isNameChanged && isNameInUse))
				break;
			else
				continue;
		}

		return new Pair<>(ret, obj);
	}

	private static Set<String> getInUseNames(MerlinData data, Composite<? extends ICompElement> comp, Object propName) {
		// A set collapses sibling names that repeat, and each name property is cast to String.
		Set<String> ret = new LinkedHashSet<>();
		for (ICompElement cur : comp.getMembers())
			ret.add((String)cur.getProperty(propName));

		return ret;
	}
}
