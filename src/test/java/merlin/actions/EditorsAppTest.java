/*
 * Tests library editors and property dialogs against one running program and its shared model.
 * Each test adds objects to md or rebuilds it, then drives an editor. Panels are filled and
 * committed directly on the event thread. Actions that block in modal dialogs run on a thread of
 * their own while the test thread finds each dialog with await, fills it through onEDT and joins
 * the thread. Most tests then check the committed value and that one Undo.undo restores the old
 * one, so each edit must be a single undo step.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.vecmath.Point3d;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.SimParams;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.Wait;
import merlin.data.material.Material;
import merlin.data.scripting.ScriptObj;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.AvatarChooser;
import merlin.gui.MerlinUDF;
import merlin.gui.AvatarEditor;
import merlin.gui.ManagerDlg;
import merlin.gui.NewDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.ProfilesPanel;
import merlin.gui.VehicleShapesDlg;
import merlin.gui.scripting.ScriptEditorPanel;
import merlin.gui.stat.UniformEditor;
import merlin.gui.stat.VerboseDistributedValEditor;
import merlin.mv.gui.OccEditorPanel;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.UniformCurve;

import inferno.sim.Param;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

/**
 * The library editors and dialogs in the running program (the licence check's activation dialog stays
 * open, refusing, while these run). Modal dialogs are driven from the test thread.
 */
public class EditorsAppTest
{
	/**
	 * Created once for the class; every test shares this program and the model taken from it.
	 */
	private static MerlinApp s_app;
	/**
	 * Objects added by one test stay for the next; tests that need a known model call md.reset and
	 * rebuild it first.
	 */
	private static MerlinData md;

	/**
	 * A fresh folder per test, used for the simulator input the tests write.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception
	{
		// The program is built on the event thread and waited for, so md can be read as soon as
		// start returns.
		SwingUtilities.invokeAndWait(() -> s_app = new MerlinApp(new String[0]));
		md = s_app.getData();
	}

	/**
	 * Runs r on the event thread and waits. The second, empty call waits again, so anything r
	 * queued with invokeLater has run before the caller's checks. An assertion failing inside r
	 * comes back as the InvocationTargetException of invokeAndWait and fails the test.
	 */
	private static void onEDT(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
		SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * Depth-first, pre-order search of c's descendants for the first one of the type that passes
	 * p, or null. The unchecked casts follow the isInstance check.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p)
	{
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k) && p.test((T) k))
				return (T) k;
			// Containers are searched before the next sibling, so a nested match can win over a
			// later sibling.
			T t = k instanceof Container ? find((Container) k, type, p) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	/** The showing window that passes p, waiting for it up to 10 s. */
	public static Window await(Predicate<Window> p) throws Exception
	{
		// Each pass re-reads Window.getWindows, so windows opened since the last pass are seen;
		// 200 passes of 50 ms give the 10 s limit.
		for (int i = 0; i < 200; i++)
		{
			for (Window w : Window.getWindows())
				if (w.isShowing() && p.test(w))
					return w;
			Thread.sleep(50);
		}
		// Failing here as an assertion makes the test fail instead of hanging.
		throw new AssertionError("no such window");
	}

	private static void ok(Window w) throws Exception
	{
		// w must be a guiDialog; button 1 is the one every test presses to accept.
		onEDT(() -> ((guiDialog) w).getButton(1).doClick());
	}

	@Test
	public void aProfileEditedInTheProfilesDialogIsCommittedAsOneUndoStep() throws Exception
	{
		// The new profile is put in the model only inside the event-thread block below.
		OccProfile p = NewObject.newProfile(md);
		onEDT(() -> {
			p.setName("Edited");
			md.profiles.add(p);
			ProfilesDlg dlg = new ProfilesDlg(s_app.getMainFrame(), s_app.getUnitSystem());
			dlg.init(md, new EditObjects.CompositeManager<>(md.profiles, OccProfile.class), p);
			// The first editable text field of the panel takes the description; the assertion on
			// PROP_DESC after the block checks that it landed there.
			JTextField desc = find(dlg.getPanel(), JTextField.class, JTextComponent::isEditable);
			desc.setText("Fast walkers");
			assertTrue(dlg.getPanel().isModified());
			// preSave commits the edit; it and the dispose run before the dialog is ever shown.
			assertTrue(dlg.preSave());
			dlg.dispose();
		});
		assertEquals("Fast walkers", p.getProperty(OccProfile.PROP_DESC));
		// The undo hook's name names the last step, here the profile edit.
		assertEquals("Undo Edit Profile", Undo.UI_HOOK_UNDO.getValue(UIHook.NAME));
		Undo.undo(md);
		assertNotEquals("Fast walkers", p.getProperty(OccProfile.PROP_DESC));
	}

	@Test
	public void addAProfileGoesIntoTheSelectedGroupCheckingNamesThere() throws Exception
	{
		// A one-slot array, because the lambda cannot assign a local variable.
		Composite<?>[] g = new Composite<?>[1];
		onEDT(() -> {
			g[0] = md.profiles.newGroup("Staff");
			md.profiles.add(g[0]);
			OccProfile dup = new OccProfile();
			dup.setName("Dup");
			g[0].add(dup);
			// With the group selected, the new profile goes into the group and not into the root.
			md.selection.set(g[0]);
		});
		assertTrue(NewObject.UI_HOOK_PROFILE.isEnabled());
		int rootSize = md.profiles.getMembers().size();
		// NEW_PROFILE_OP.add blocks in its modal dialogs, so it runs off the test thread.
		Thread t = new Thread(() -> NewObject.NEW_PROFILE_OP.add(s_app, md, true));
		t.start();
		// a name used in the group is refused there ...
		Window nd = await(w -> w instanceof NewDlg);
		onEDT(() -> find(nd, JTextField.class, f -> true).setText("Dup"));
		ok(nd);
		// The refused name raises an "Invalid Entry" box; hiding it ends that modal wait and the
		// name dialog shows again.
		Window err = await(w -> w instanceof JDialog && "Invalid Entry".equals(((JDialog) w).getTitle()));
		onEDT(() -> err.setVisible(false));
		// ... a fresh one is taken, and the profiles dialog opens on the new profile
		Window nd2 = await(w -> w instanceof NewDlg);
		onEDT(() -> find(nd2, JTextField.class, f -> true).setText("Fresh"));
		ok(nd2);
		ProfilesDlg dlg = (ProfilesDlg) await(w -> w instanceof ProfilesDlg);
		onEDT(() -> assertEquals("Fresh", dlg.getList().getSelectedValue().getName()));
		// Button 8 closes the profiles dialog, which lets the action's thread finish.
		onEDT(() -> dlg.getButton(8).doClick());
		t.join(10000);
		List<Object> members = new ArrayList<>(g[0].getMembers());
		// The group now holds "Dup" and "Fresh", in that order, while the root's size is
		// unchanged.
		assertEquals(2, members.size());
		assertEquals("Fresh", ((OccProfile) members.get(1)).getName());
		assertEquals(rootSize, md.profiles.getMembers().size());
		// One undo removes the added profile and leaves the group with "Dup" alone.
		Undo.undo(md);
		assertEquals(1, g[0].getMembers().size());
	}

	@Test
	public void editPropertiesOfASelectedVehicleShapeEditsItsSizeAsOneUndoStep() throws Exception
	{
		VehicleShape v = new VehicleShape();
		onEDT(() -> {
			v.setName("Wheelchair");
			md.vehicleShapes.add(v);
		});
		Thread t = editProps(v);
		VehicleShapesDlg dlg = (VehicleShapesDlg) await(w -> w instanceof VehicleShapesDlg);
		onEDT(() -> {
			assertSame(v, dlg.getList().getSelectedValue());
			// The size fields are found by the texts they show before the edit, so the vehicle's
			// default size (1.1 x 0.7 m, margin 0.1 m) and SI display units are assumed.
			find(dlg, JTextField.class, f -> f.getText().equals("1.1 m")).setText("1.4");
			find(dlg, JTextField.class, f -> f.getText().equals("0.7 m")).setText("0.8");
			find(dlg, JTextField.class, f -> f.getText().equals("0.1 m")).setText("0.2");
		});
		ok(dlg);
		t.join(10000);
		// Outer corner = half the body plus the margin: 1.4 / 2 + 0.2 = 0.9 and 0.8 / 2 + 0.2 =
		// 0.6.
		assertTrue(new Point3d(0.9, 0.6, 0).epsilonEquals(v.getOuterPoints(new Point3d(), 0)[2], 1e-9)); // body 1.4 x 0.8 m, margin 0.2 m
		Undo.undo(md);
		// After undo the body corner is back at half the old size: 1.1 / 2 = 0.55 and 0.7 / 2 =
		// 0.35.
		assertEquals(new Point3d(0.55, 0.35, 0), v.getBodyPoints(new Point3d(), 0)[2]);
		// With a top-level group selected, Edit Properties is disabled.
		onEDT(() -> md.selection.set(md.profiles));
		assertFalse(EditProps.UI_HOOK.isEnabled());
	}

	/** Selects sel and presses Edit Properties on a thread of its own, which it returns. */
	private static Thread editProps(Object... sel) throws Exception
	{
		// The selection is set on the event thread; List.of refuses null elements, so sel must
		// hold none.
		onEDT(() -> md.selection.set(List.of(sel)));
		assertTrue(EditProps.UI_HOOK.isEnabled());
		// actionPerformed blocks while the modal dialog is open, so the caller must finish the
		// dialog before joining the returned thread.
		Thread t = new Thread(() -> EditProps.UI_HOOK.actionPerformed(null));
		t.start();
		return t;
	}

	private static Window propsDlg() throws Exception
	{
		// The properties dialog is recognised only by its title.
		return await(w -> w instanceof guiDialog && "Edit Properties".equals(((guiDialog) w).getTitle()));
	}

	@Test
	public void aBehavioursDelayAndWaitTimeEditedInEditPropertiesReachTheSimulatorInput() throws Exception
	{
		onEDT(() -> {
			md.reset();
			// Resetting and rebuilding gives a known model that holds a behaviour named "Wait".
			InfernoWriteMeshTest.buildModel(md);
		});
		Behavior b = md.behaviors.flatten(Behavior.class).stream().filter(x -> x.getName().equals("Wait")).findFirst().get();
		Thread t = editProps(b);
		Window dlg = propsDlg();
		onEDT(() -> {
			// The fields showing "0 s" and "5 s" are the delay and the wait time; they become 7
			// and 9 s.
			find(dlg, JTextField.class, f -> f.getText().equals("0 s")).setText("7");
			find(dlg, JTextField.class, f -> f.getText().equals("5 s")).setText("9");
		});
		ok(dlg);
		t.join(10000);
		File dir = tmp.getRoot();
		// The simulator input is written into the test's folder under the base name "run", which
		// gives run.txt.
		Param param = InfernoUtil.mkInfernoParam(null, md, dir, "run", false);
		WriteMesh.writeInputFile(md, dir, "run", InfernoUtil.mkInfernoKB(md, param, false, new ArrayList<>()), param);
		String text = Files.readString(new File(dir, "run.txt").toPath());
		// The delay is written as REAC_TIME 7.0 and the wait as the value "9.0 s"; the message
		// shows the whole file on failure.
		assertTrue(text, text.contains("REAC_TIME\":\"7.0\"") && text.contains("\"val\":\"9.0 s\""));
		Undo.undo(md);
		// One undo brings the first member of the behaviour, a Wait, back to 5 s.
		assertEquals(new UnitDouble(5, SI.SECOND), ((Wait) b.getMembers().iterator().next()).getWaitTime().getValue(null));
	}

	@Test
	public void roomsRecolouredInEditPropertiesAreSelectedByColour() throws Exception
	{
		EgressRoom a = new EgressRoom("A", new Model()), b = new EgressRoom("B", new Model()), c = new EgressRoom("C", new Model());
		onEDT(() -> List.of(a, b, c).forEach(md.floors.getActive()::add));
		Thread t = editProps(a, c);
		Window dlg = propsDlg();
		// The colour button opens a modal chooser, so its click is queued with invokeLater; onEDT
		// then returns while the chooser's event loop keeps serving later onEDT calls.
		onEDT(() -> SwingUtilities.invokeLater(find(dlg, ColorButton.class, x -> true)::doClick));
		Window ch = await(w -> w instanceof JDialog && "Choose Color".equals(((JDialog) w).getTitle()));
		onEDT(() -> {
			find(ch, JColorChooser.class, x -> true).setColor(Color.RED);
			find(ch, JButton.class, x -> "OK".equals(x.getText())).doClick();
		});
		ok(dlg);
		t.join(10000);
		onEDT(() -> {
			md.selection.set(a);
			// With a selected, Select by Color selects every room of a's colour.
			SelectByColor.UI_HOOK.actionPerformed(null);
		});
		// Only a and c were recoloured, so b stays out of the selection.
		assertEquals(List.of(a, c), new ArrayList<>(md.selection.getSelected(Object.class)));
		Undo.undo(md);
		// b was never recoloured, so c matching b shows c's old colour is back.
		assertEquals(b.getColor(), c.getColor());
	}

	@Test
	public void simulationParametersAreCommittedAsOneUndoStep() throws Exception
	{
		// The panel is used without a dialog; loading, saving and committing are called directly,
		// off the event thread.
		EditSimParams.ParamsPanel pnl = new EditSimParams.ParamsPanel();
		pnl.load(md.simParams);
		JTextField dt = find(pnl, JTextField.class, f -> f.getText().equals("0.025 s"));
		dt.setText("0.05");
		assertTrue(pnl.validateData(false, false));
		// The edit is saved into a new SimParams and committed to the model as one step.
		EditSimParams.commit(md, pnl.save(new SimParams()));
		assertEquals(new UnitDouble(0.05, SI.SECOND), md.simParams.dtSim);
		Undo.undo(md);
		assertEquals(new UnitDouble(0.025, SI.SECOND), md.simParams.dtSim);
		// A field that is not a number fails validation.
		dt.setText("fast");
		assertFalse(pnl.validateData(false, false));
	}

	@Test
	public void aScriptEditedInTheScriptEditorIsCommittedAndUndone() throws Exception
	{
		ScriptObj[] s = new ScriptObj[1];
		onEDT(() -> {
			// addScript puts a script named "S" in the model; its text is set before the editor
			// loads it.
			s[0] = merlin.gui.scripting.ScriptDlg.addScript(md, "S");
			s[0].setScript("a = 1;");
			ScriptEditorPanel p = new ScriptEditorPanel();
			p.init(s[0]);
			RSyntaxTextArea ta = find(p, RSyntaxTextArea.class, x -> true);
			assertTrue(ta.isEnabled());
			ta.setText("a = 2;");
			assertTrue(p.isModified());
			// commit writes the editor text into the script as one undoable step.
			p.commit(s[0]);
		});
		assertEquals("a = 2;", s[0].getScript());
		Undo.undo(md);
		assertEquals("a = 1;", s[0].getScript());
	}

	@Test
	public void materialColourAndJsonObjectEditsAreUndoable() throws Exception
	{
		Material m = new Material("Brick", Color.RED);
		JsonObj j = new JsonObj("J", "{}");
		onEDT(() -> {
			md.materials.add(m);
			md.json.add(j);
		});
		// setColor is called off the event thread and makes one undo step.
		ManageMaterials.setColor(md, m, Color.BLUE);
		assertEquals(Color.BLUE, m.getProperty(MerlinData.COLOR));
		Undo.undo(md);
		assertEquals(Color.RED, m.getProperty(MerlinData.COLOR));

		onEDT(() -> {
			EditJsonObjs.JsonEditor ed = new EditJsonObjs.JsonEditor();
			ed.init(j);
			RSyntaxTextArea ta = find(ed, RSyntaxTextArea.class, x -> true);
			// Incomplete JSON fails validation; the complete text after it passes and is
			// committed.
			ta.setText("{\"a\": ");
			assertFalse(ed.validateData(false, false));
			ta.setText("{\"a\": 1}");
			assertTrue(ed.validateData(false, false));
			ed.commit(j);
		});
		assertEquals("{\"a\": 1}", j.getJson());
		Undo.undo(md);
		assertEquals("{}", j.getJson());
	}

	@Test
	public void anEditInTheInlineUniformEditorBecomesTheDistributionValue() throws Exception
	{
		onEDT(() -> {
			// An inline editor offering only the constant and uniform choices, over an unbounded
			// range.
			VerboseDistributedValEditor ed = new VerboseDistributedValEditor(0, true,
							VerboseDistributedValEditor.OPT_CONSTANT | VerboseDistributedValEditor.OPT_UNIFORM, UnitDoubleVR.unbounded());
			ed.setValue(new UniformCurve(new UnitDouble(1, SI.METER), new UnitDouble(2, SI.METER)));
			// Component 1 of the editor is the uniform editor and its component 3 the maximum
			// field; the lookup depends on those positions.
			JTextField max = (JTextField) ((UniformEditor) ed.getEditor().getComponent(1)).getComponent(3);
			max.setText("3");
			// The typed maximum reaches getValue at once, with no commit: the curve becomes 1 to 3
			// m.
			assertEquals(new UniformCurve(new UnitDouble(1, SI.METER), new UnitDouble(3, SI.METER)), ed.getValue());
		});
	}

	@Test
	public void aProfileWithAPolygonShapeIsWrittenWithItsVehicleShape() throws Exception
	{
		VehicleShape cart = new VehicleShape();
		onEDT(() -> {
			md.reset();
			InfernoWriteMeshTest.buildModel(md);
			cart.setName("Cart 1");
			// A 2.4 x 0.9 m body with a 0.1 m margin.
			cart.setSize(2.4, 0.9, 0.1);
			md.vehicleShapes.add(cart);
			// Edit Profiles: the Shape tab's Polygon with the cart, then OK
			OccProfile p = md.profiles.getMembers(OccProfile.class).iterator().next();
			ProfilesDlg dlg = new ProfilesDlg(s_app.getMainFrame(), s_app.getUnitSystem());
			dlg.init(md, new EditObjects.CompositeManager<>(md.profiles, OccProfile.class), p);
			// The shape combo has two items, the second "POLYGON"; the next combo is the one
			// showing a vehicle shape, set to the cart.
			find(dlg.getPanel(), JComboBox.class, c -> c.getItemCount() == 2 && c.getItemAt(1).toString().equals("POLYGON")).setSelectedIndex(1);
			find(dlg.getPanel(), JComboBox.class, c -> c.getSelectedItem() instanceof VehicleShape).setSelectedItem(cart);
			// preSave commits the profile, and the dialog is disposed before it is ever shown.
			assertTrue(dlg.preSave());
			dlg.dispose();
		});
		File dir = tmp.getRoot();
		Param param = InfernoUtil.mkInfernoParam(null, md, dir, "run", false);
		WriteMesh.writeInputFile(md, dir, "run", InfernoUtil.mkInfernoKB(md, param, false, new ArrayList<>()), param);
		String text = Files.readString(new File(dir, "run.txt").toPath());
		// the cart's body (2.4 x 0.9 m) at the default occupant height, and the profile's occupants take it
		assertTrue(text, text.contains("[occshapes]\n0: type=poly 1.8 4 -1.2 -0.45 0.0 1.2 -0.45 0.0 1.2 0.45 0.0 -1.2 0.45 0.0,")
				&& text.contains("{\"OccProfile.VEHICLE_BODY\":0,"));
	}

	@Test
	public void aModelChosenInTheAvatarChooserIsCommittedWithTheProfile() throws Exception
	{
		OccProfile p = NewObject.newProfile(md);
		ProfilesPanel[] pnl = new ProfilesPanel[1];
		onEDT(() -> {
			pnl[0] = new ProfilesPanel(s_app.getMainFrame());
			pnl[0].init(p);
			HTMLBtn b = find(find(pnl[0], AvatarEditor.class, x -> true), HTMLBtn.class, x -> true);
			// The button opens the modal AvatarChooser, so its click is queued with invokeLater.
			SwingUtilities.invokeLater(b::doClick);
		});
		Window ch = await(w -> w instanceof AvatarChooser);
		onEDT(() -> {
			find(ch, JList.class, x -> true).setSelectedIndex(0); // the hidden model
			((AvatarChooser) ch).getButton(1).doClick();
		});
		onEDT(() -> {
			assertTrue(pnl[0].isModified());
			pnl[0].commit(p);
		});
		// The chosen entry is stored as the single weight, under a null key, with weight 1.0.
		assertEquals(Collections.singletonMap(null, 1.0), p.getProperty(OccProfile.PROP_OCCMODEL).getWeights());
	}

	@Test
	public void anOrientationEnteredForSelectedOccupantsIsOneUndoStep() throws Exception
	{
		EgressAgent a = new EgressAgent(new OccProfile(NewObject.newProfile(md)), null, 1);
		onEDT(() -> {
			md.agents.add(a);
			OccEditorPanel pnl = new OccEditorPanel(md, List.of(a));
			// 90 typed into the angle field, committed for the one occupant in the list.
			find(pnl, MerlinUDF.class, x -> true).setText("90");
			pnl.commit();
		});
		// The occupant's angle is 90 degrees after the commit and 0 after one undo.
		assertEquals(90, a.getAngle().get(NonSI.DEGREE_ANGLE), 1e-9);
		Undo.undo(md);
		assertEquals(0, a.getAngle().get(NonSI.DEGREE_ANGLE), 1e-9);
	}

	@Test
	public void editLibrariesOpensTheDialogOfEachOfTheModelsLibraries() throws Exception
	{
		// The Edit Libraries action blocks in its modal dialog, so it runs on a thread of its own.
		Thread t = new Thread(() -> EditObjects.UI_HOOK_LIBRARIES.actionPerformed(null));
		t.start();
		Window lib = await(w -> w instanceof guiDialog && "Edit Libraries".equals(((guiDialog) w).getTitle()));
		// The button is found by its action, the profile hook; its click opens another modal
		// dialog and is therefore queued.
		onEDT(() -> SwingUtilities.invokeLater(find(lib, JButton.class, b -> b.getAction() == EditObjects.UI_HOOK_PROFILE)::doClick));
		ProfilesDlg dlg = (ProfilesDlg) await(w -> w instanceof ProfilesDlg);
		onEDT(() -> {
			ListModel<OccProfile> m = dlg.getList().getModel();
			// The dialog lists exactly the model's profiles, groups flattened, in the same order.
			assertEquals(new ArrayList<>(md.profiles.flatten(OccProfile.class)), IntStream.range(0, m.getSize()).mapToObj(m::getElementAt).toList());
			dlg.getButton(8).doClick();
		});
		// Closing the library dialog with its button 8 lets the action thread end.
		onEDT(() -> ((guiDialog) lib).getButton(8).doClick());
		t.join(10000);
		// Both the thread and the dialog must be gone.
		assertFalse(t.isAlive() || lib.isShowing());
	}

	@Test
	public void aTeamOrGroupTemplateRenamedInItsDialogIsOneUndoStep() throws Exception
	{
		NamedMerlinObj team = new AssistedEvacTeam(), tmpl = new OccGroupTypeObj();
		onEDT(() -> {
			md.assistedEvacTeams.add((AssistedEvacTeam) team);
			md.occGroupTypes.add((OccGroupTypeObj) tmpl);
		});
		// Each row holds the object, the hook that opens its dialog and the dialog's class; both
		// cases run the same steps.
		for (Object[] c : new Object[][] { { team, EditObjects.UI_HOOK_ASSISTED_EVAC_TEAM, AssistedEvacTeamsDlg.class },
			{ tmpl, EditObjects.UI_HOOK_OCC_GROUP_TYPES, OccGroupTypesDlg.class } })
		{
			NamedMerlinObj o = (NamedMerlinObj) c[0];
			onEDT(() -> o.setName("Old"));
			Thread t = new Thread(() -> ((UIHook) c[1]).actionPerformed(null));
			t.start();
			ManagerDlg<?, ?> dlg = (ManagerDlg<?, ?>) await(((Class<?>) c[2])::isInstance);
			onEDT(() -> {
				dlg.getList().setSelectedValue(o, false);
				// Rename... opens a modal input box, so its click is queued.
				SwingUtilities.invokeLater(find(dlg, JButton.class, b -> "Rename...".equals(b.getText()))::doClick);
			});
			// The input box is found by its title "Input".
			Window in = await(w -> w instanceof JDialog && "Input".equals(((JDialog) w).getTitle()));
			onEDT(() -> {
				find(in, JTextField.class, x -> true).setText("New");
				find(in, JButton.class, b -> "OK".equals(b.getText())).doClick();
			});
			onEDT(() -> dlg.getButton(8).doClick());
			t.join(10000);
			assertEquals("New", o.getName());
			// One undo brings back the old name.
			Undo.undo(md);
			assertEquals("Old", o.getName());
		}
	}
}
