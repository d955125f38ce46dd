/*
 * Edits one occupant profile in a tabbed Swing panel: header fields for name, description, 3D
 * model and color, then five tabs (characteristics, movement, door choice, output, advanced), each
 * a nested panel with its own init and commit pair. init loads the header and then each tab under
 * the data read lock. commit runs inside an undoable write that first records a restore point and
 * the agents whose profile derives from the edited one, then writes the header and each tab back
 * through setIfNotDefault, then refreshes those agents. getChanges reuses the same write path on a
 * clone to list which properties would differ. Popup editors for the shape and spacing values, and
 * a multi-mode speed editor that switches between a plain max-velocity curve and the full set of
 * level, stair and ramp speed properties, are built here from the shared editor framework.
 */
package merlin.gui;

import static merlin.data.egress.agents.OccProfile.PROP_FUNDAMENTAL;
import static merlin.data.egress.agents.OccProfile.PROP_MAXVEL;
import static merlin.data.egress.agents.OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN;
import static merlin.data.egress.agents.OccProfile.PROP_RAMP_FUNDAMENTAL_UP;
import static merlin.data.egress.agents.OccProfile.PROP_RAMP_SPEED_DOWN;
import static merlin.data.egress.agents.OccProfile.PROP_RAMP_SPEED_UP;
import static merlin.data.egress.agents.OccProfile.PROP_SHAPE;
import static merlin.data.egress.agents.OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN;
import static merlin.data.egress.agents.OccProfile.PROP_STAIR_FUNDAMENTAL_UP;
import static merlin.data.egress.agents.OccProfile.PROP_STAIR_SPEED_DOWN;
import static merlin.data.egress.agents.OccProfile.PROP_STAIR_SPEED_UP;
import static merlin.data.egress.agents.OccProfile.SFPE_RAMP_FUNCTION;
import static merlin.data.egress.agents.OccProfile.SFPE_STAIR_FUNCTION;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.EditProps;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.Undo.RestoreOp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.agents.OccProfile.ConstProfileFunction;
import merlin.data.egress.agents.OccProfile.FromLevelFundamental;
import merlin.data.egress.agents.OccProfile.IProfileFunction;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.agents.OccProfile.ProfileFunctionProp;
import merlin.data.egress.agents.OccProfile.Spacing;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShape.ShapeType;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.property.Function1dProp;
import merlin.data.property.INamedProp;
import merlin.data.value.IFunction1d;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.gui.value.AValEditor;
import merlin.gui.value.FixedValEditor;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.IValEditor;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.MultiValEditor.Entry;
import merlin.gui.value.PopupValEditor;
import merlin.mv.gui.OccEditorPanel;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitUpdatableComponent;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * A comprehensive panel for editing an occupant profile.
 */
public class ProfilesPanel extends guiPanel implements IEditor<OccProfile> {
    /**
     * Read-only name display; init fills it, but commitProfile writes no PROP_NAME, so this panel
     * does not change the profile's name.
     */
    private final guiTextField d_name;
    private final guiTextField d_desc;
    /**
     * Avatar picker for PROP_OCCMODEL; its value changes mark the whole panel modified through the
     * listener added in the constructor.
     */
    private final AvatarEditor d_model;
    private final ColorButton d_colorBtn;
    /**
     * The five tab panels below each expose init(OccProfile) and commit(OccProfile, boolean);
     * ProfilesPanel calls them in a fixed order from init and commitProfile.
     */
    private final CharPanel d_charPnl;
    private final MovementPanel d_movementPnl;
    private final DoorChoicePanel d_doorChoicePnl;
    private final OutputPanel d_outputPnl;
    private final AdvancedPanel d_advancedPnl;

    private final Window d_owner;

    public ProfilesPanel(Window owner) {
        setLayout(new GridBagLayout());

        d_owner = owner;
        d_name = new guiTextField();
        d_name.setEditable(false);
        d_desc = new guiTextField();
        // Typing in the description is reported to the panel's inherited d_comm, which is how
        // edits to this field count as changes.
        d_desc.getDocument().addDocumentListener(d_comm);

        d_colorBtn = new ColorButton(1);
        // The two AvatarEditor options are combined bitwise; the listener on the next line is the
        // only place the avatar editor flags the panel as modified.
        d_model = new AvatarEditor(MerlinUtil.getOccAvatarDir(), AvatarEditor.OPT_MULTI_SELECT | AvatarEditor.OPT_NULL_AVATAR);
        d_model.addValueListener(evt -> setModified(true));
        
        d_charPnl = new CharPanel();
        // Each of the five tabs gets the same 12-pixel empty border on all sides, set before the
        // tabs are added.
        d_charPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        d_movementPnl = new MovementPanel();
        d_movementPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        d_advancedPnl = new AdvancedPanel();
        d_advancedPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        d_doorChoicePnl = new DoorChoicePanel();
        d_doorChoicePnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        d_outputPnl = new OutputPanel();
        d_outputPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JTabbedPane tp = new JTabbedPane();
        tp.addTab(CharPanel.TITLE, d_charPnl);
        tp.addTab(MovementPanel.TITLE, d_movementPnl);
        tp.addTab(DoorChoicePanel.TITLE, d_doorChoicePnl);
        tp.addTab(OutputPanel.TITLE, d_outputPnl);
        tp.addTab(AdvancedPanel.TITLE, d_advancedPnl);

        GridBagHelper gbh = new GridBagHelper(this);
        gbh.addRow(Intl.intl("Name:"), d_name, 1.0, GridBagHelper.REMAINING);
        gbh.addRow(Intl.intl("Description:"), d_desc, 1.0, GridBagHelper.REMAINING);
        gbh.addRow(Intl.intl("3D Model:"), d_model, 1.0, GridBagHelper.REMAINING);
        gbh.addRow(Intl.intl("Color:"), d_colorBtn);
        // The tab pane is the last row and gets weight 1.0 in both directions, so it absorbs all
        // extra space while the header rows keep their natural height.
        gbh.addRow(tp, new int[] { 0, 0 }, new double[] { 1.0, 1.0 });
        gbh.finalizeRows();
    }

    /**
     * Builds a label whose tooltip goes through setTooltip, so multi-line tooltip strings render
     * as HTML.
     */
    private static guiLabel newLbl(String text, String tt) {
        return setTooltip(new guiLabel(text), tt);
    }

    /**
     * Turns a plain tooltip into HTML so line breaks survive: "a\nb" becomes
     * "<html>a<br>b</html>". An empty string skips the wrapping and is set as the tooltip text
     * unchanged.
     */
    private static <T extends JComponent> T setTooltip(T comp, String tt) {
        if (!tt.isEmpty()) {
            tt = tt.replace("\n", "<br>");
            tt = "<html>" + tt + "</html>";
        }
        comp.setToolTipText(tt);
        return comp;
    }

    /**
     * No live preview: the object is returned as given, and nothing is shown before commit.
     */
    @Override
    public OccProfile preview(OccProfile obj) {
        return obj;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    /**
     * Loads every visible field from the profile; a null profile skips the loading but still
     * clears the modified flag, so the fields keep whatever they showed before.
     */
    @Override
    public void init(OccProfile obj) {
        if (obj != null) {

            MerlinData data = MerlinApp.getApp().getData();
            // All property reads happen between beginRead and endRead; the finally block releases
            // the read lock even if a tab's init throws.
            data.beginRead();
            try {
                d_name.setText(obj.getProperty(OccProfile.PROP_NAME));
                d_desc.setText(obj.getProperty(OccProfile.PROP_DESC));

                Point3f color = obj.getProperty(OccProfile.PROP_COLOR);
                // The color is stored as a Point3f of floats; the float Color constructor needs
                // each component in 0..1 and the alpha is fixed at fully opaque.
                d_colorBtn.setColor(new Color(color.x, color.y, color.z, 1.0f));

                // The model property is wrapped with Property.of before going to the avatar
                // editor; commitProfile unwraps it again with get().
                d_model.setValue(Property.of(obj.getProperty(OccProfile.PROP_OCCMODEL)));
                
                d_charPnl.init(obj);
                d_movementPnl.init(obj);
                d_advancedPnl.init(obj);
                d_outputPnl.init(obj);
                d_doorChoicePnl.init(obj);
            }
            finally {
                data.endRead();
            }
        }

        // Runs after the tabs' own init calls, so the whole panel starts unmodified even though
        // filling the fields fired change listeners.
        setModified(false);
    }

    /**
     * Writes the edits into the given profile as one undoable step, then clears the modified flag
     * and returns the same instance.
     */
    @Override
    public OccProfile commit(final OccProfile obj) {
        if (obj != null) {

            // IN_CALLER is passed to UIHook.run, and the operation opens an undo group and the
            // data write lock around the whole edit.
            UIHook.run(this, "ProfilesPanel.commit", new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData data) {
                    Undo.begin(Intl.intl("Edit Profile"));
                    data.beginWrite();
                    try {
                        // Order matters: insertUndoOp captures the restore object and the agents
                        // using the profile before commitProfile changes it; reversing the two
                        // would make undo restore the new values instead of the old ones.
                        Collection<EgressAgent> agents = insertUndoOp(data, obj);
                        commitProfile(obj, true);
                        // Agents whose profile derives from this one are refreshed only after
                        // every tab has written its values, so they see the finished profile.
                        updateAgents(agents);
                    }
                    finally {
                        // The undo group is closed before the write lock is released, and both run
                        // in finally so a failing tab commit still leaves the lock and undo state
                        // balanced.
                        Undo.end(MerlinApp.getApp().getData());
                        data.endWrite();
                    }
                }
            }, UIHook.IN_CALLER);
        }
        // Runs even when obj is null, so a commit with nothing to write still marks the editor
        // clean.
        setModified(false);
        return obj;
    }

    /**
     * Writes the header fields and then each tab into p. The boolean is passed to the tabs as
     * their update flag, which only decides whether they clear their own modified state; no agents
     * are refreshed here.
     */
    private void commitProfile(OccProfile p, boolean updateAgents) {
        if (p == null) {
            return;
        }

        p.setIfNotDefault(OccProfile.PROP_DESC, d_desc.getText());

        Color c = d_colorBtn.getColor();
        // Converts 0..255 channels back to 0..1 floats, the inverse of init; for example
        // Color(255, 128, 0) becomes (1.0, 0.502, 0.0). The alpha channel is dropped.
        Point3f color = new Point3f(c.getRed() / 255.0f, c.getGreen() / 255.0f, c.getBlue() / 255.0f);
        p.setIfNotDefault(OccProfile.PROP_COLOR, color);
        p.setIfNotDefault(OccProfile.PROP_OCCMODEL, d_model.getValue().get());

        d_charPnl.commit(p, updateAgents);
        d_movementPnl.commit(p, updateAgents);
        d_advancedPnl.commit(p, updateAgents);
        d_outputPnl.commit(p, updateAgents);
        d_doorChoicePnl.commit(p, updateAgents);
    }

    /**
     * Lists the properties an edit would change without touching the given profile: a clone
     * receives the panel's values, and each property type of the clone is compared with the
     * original.
     */
    public Collection<INamedProp> getChanges(OccProfile in) {
        OccProfile mod = in.clone();
        // Passing false keeps every tab's modified flag set, so asking for changes does not make
        // the editor look committed.
        commitProfile(mod, false);

        Collection<INamedProp> changes = new ArrayList<>();
        for (Object o : mod.getPropTypes(0)) {
            if (o instanceof IPropertySet.Prop) {
                IPropertySet.Prop<?> prop = (IPropertySet.Prop<?>) o;
                // Objects.equals treats two nulls as equal, so a property missing on both sides is
                // not reported. If the description text is the only edit and every other field
                // round-trips to an equal value, the result holds just PROP_DESC.
                if (!Objects.equals(mod.getProperty(prop), in.getProperty(prop))) {
                    // With assertions off, a changed property that is not an INamedProp is skipped
                    // by the following if rather than failing.
                    assert prop instanceof INamedProp;
                    if (prop instanceof INamedProp) {
                        changes.add((INamedProp) prop);
                    }
                }
            }
        }
        return changes;
    }

    /**
     * Records an undo entry holding the profile, its restore object, whether it is selected and
     * the agents that use it; returns those agents so commit can refresh the same set afterwards.
     */
    private static Collection<EgressAgent> insertUndoOp(MerlinData data, OccProfile val) {
        Collection<EgressAgent> affectedAgents = getAgentsUsing(data, val);
        Undo.insertEntry(data, new Op(val, val.getRestoreObj(), data.selection.isSelected(val), affectedAgents));
        return affectedAgents;
    }

    /**
     * Walks every agent nested anywhere under data.agents and keeps those whose profile's parent
     * is this exact instance; the check is by identity, so an equal copy of the profile does not
     * match.
     */
    private static Collection<EgressAgent> getAgentsUsing(MerlinData data, OccProfile profile) {
        List<EgressAgent> result = new ArrayList<>();
        for (EgressAgent agent : data.agents.getDeepMembers(EgressAgent.class)) {
            if (agent.getProfile().getProfParent() == profile) {
                result.add(agent);
            }
        }
        return result;
    }

    /**
     * Asks each agent to recompute its properties from its profile; used after a commit and again
     * whenever the undo Op is performed.
     */
    private static void updateAgents(Collection<EgressAgent> agents) {
        for (EgressAgent agent : agents) {
            agent.updateProps();
        }
    }

    /**
     * Asks the user to confirm a reset of one category, formatting the category into the bold
     * placeholder, for example "Movement". Only the Yes button returns true; No or closing the
     * dialog returns false.
     */
    public static boolean checkReset(Component parent, String category) {
        String msg = "<html>" + Intl.intl("Are you sure you want to reset to the default <b>%s</b> values?") + "</html>";
        int response =
                JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(parent), String.format(msg, category),
                        Intl.intl("Confirm Reset"), JOptionPane.YES_NO_OPTION);
        return response == JOptionPane.YES_OPTION;
    }

    /**
     * Each constant carries its localized display text in desc.
     */
    public enum CorridorType {
        STAIR(Intl.intl("Stair")),
        RAMP(Intl.intl("Ramp"));

        public final String desc;

        CorridorType(String desc) {
            this.desc = desc;
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Mode: Cylinder or Polygon
    private enum ShapeTypeEnum {
        /**
         * name is the localized display text shown by the combo renderer and is also the
         * CardLayout key for the matching card; tt is the tooltip for the item.
         */
        CYLINDER(Intl.intl("Cylinder"), Intl.intl("A shape of a regular occupant.")),
        POLYGON(Intl.intl("Polygon"), Intl.intl("A shape of a vehicle occupant."));

        public final String name;
        public final String tt;

        ShapeTypeEnum(String name, String tt) {
            this.name = name;
            this.tt = tt;
        }
    }

    /**
     * Builds the Speed editor of the characteristics tab as a MultiValEditor over whole OccProfile
     * values. One entry per basic curve type edits only PROP_MAXVEL, and a final Advanced entry
     * opens a popup for all speed properties. The basic entries accept a profile only when no
     * other speed property differs from its default.
     */
    private static IValEditor<OccProfile> newSpeedEditor() {
        // Predicate that checks whether any advanced speed properties are different from the default value.
        Predicate<OccProfile> hasCustom = profile -> {
            // ADVANCED_SPEED_PROPS is read when the predicate runs, not when it is created;
            // PROP_MAXVEL is skipped because every basic entry edits it anyway.
            for (IPropertySet.Prop<?> prop : ADVANCED_SPEED_PROPS) {
                if (prop != OccProfile.PROP_MAXVEL) {
                    Object val = profile.getProperty(prop);
                    if (!Objects.equals(val, prop.defVal)) {
                        return true; // This is a custom property.
                    }
                }
            }

            return false;
        };

        // Use the curve (basic) editor with advanced editor button for more advanced editing.
        Collection<Entry<ICurve, ICurve>> curveEntries =
                (Collection) VerboseCurveEditor.getEntries(5, VerboseCurveEditor.OPT_ALL, false, UnitDoubleVR.above(0.0, SIUS.unit(5), true));
        // The raw cast reuses the curve editor entries, typed for ICurve, as the source for
        // OccProfile entries.
        List<Entry<OccProfile, ? extends OccProfile>> entries = new ArrayList<>();
        for (Entry<ICurve, ICurve> entry : curveEntries) {
            // Each basic entry wraps its curve editor in a ProfileSpeedEditor, which reads and
            // writes only the max velocity of a profile.
            entries.add(new Entry<>(entry.key, entry.tooltip, new ProfileSpeedEditor(entry.editor), profile -> {
                // Filters to curves but excludes "advanced" ones.
                if (profile == null || hasCustom.test(profile)) {
                    return false;
                }
                // A basic entry matches when the max-velocity curve has that editor's type and
                // passes the entry's own filter, so each curve kind lands in its own mode.
                ICurve curve = profile.getProperty(OccProfile.PROP_MAXVEL);
                return entry.editor.getType().isInstance(curve) && entry.filter.test(curve);
            }, entry.init, profile -> {
                // Switching into a basic mode builds a fresh profile holding only the converted
                // max velocity, so the result carries default values for the other nine speed
                // properties.
                OccProfile speedProf = new OccProfile();
                ICurve curve = entry.converter.apply(profile.getProperty(OccProfile.PROP_MAXVEL));
                speedProf.setProperty(OccProfile.PROP_MAXVEL, curve);
                return speedProf;
            }));
        }

        // Advanced editor.
        PopupValEditor<OccProfile> advEd =
                new PopupValEditor<>(PopupValEditor.Mode.BUTTON, OccProfile.class, Intl.intl("Advanced Speed Properties"),
                        () -> new AdvancedSpeedEditor(), AdvancedSpeedEditor::format);

        // The Advanced entry accepts any non-null profile, its init hook is advEd::editValue, and
        // its converter keeps the profile unchanged, so switching to it keeps the current curve
        // and any custom stair, ramp or density values.
        entries.add(new Entry<>(Intl.intl("Advanced"),
                "<html>" + Intl.intl("Enter advanced speed properties, such as the speed-density profile<br>"
                        + "and ramp and stair speeds."), advEd, profile -> profile != null, advEd::editValue,
                profile -> profile));

        return new MultiValEditor<>(OccProfile.class, entries, false);
    }

    private static class ShapePnl extends guiPanel {

        /**
         * Combo of the project's vehicle shapes; used only by the polygon card.
         */
        private MerlinComboBox<VehicleShape> d_cbVehicleShape;
        private VerboseCurveEditor d_shoulderWidth, d_height;
        /**
         * The curve options this panel was built with; OPT_CONSTANT alone disables both curve-type
         * combos.
         */
        private int d_curveOpts;

        private final guiPanel d_cardPanel;
        private final guiComboBox<ShapeTypeEnum> d_cbShapeType;

        /**
         * Cylinder and polygon each have their own reduce checkbox and factor field. load fills
         * both from the same minSqueezeFactor, and save reads only the pair of the selected shape
         * type.
         */
        private final guiCheckBox d_reduceDiamOccsCyl;
        private final guiCheckBox d_reduceDiamOccsPol;
        private final guiCheckBox d_reduceDiamGeom;
        private final guiDoubleField d_redFactorOccsCyl;
        private final guiDoubleField d_redFactorOccsPol;
        private final MerlinUDF d_minDiamGeom;

        /**
         * Parent for the validation error dialog; set by add, so it names whichever panel hosts
         * the shape rows.
         */
        private Component d_parent;

        /**
         * Builds both cards, the shape-type combo that switches between them, and then lays the
         * rows into this panel with loadDefaults as the starting state.
         */
        public ShapePnl(int curveOpts) {
            d_curveOpts = curveOpts;

            guiLabel shoulderWidthLbl =
                    newLbl(Intl.intl("Diameter:"),
                            Intl.intl("The occupant diameter used when performing collisions with other occupants."));
            d_shoulderWidth = new VerboseCurveEditor(6, false, d_curveOpts);

            guiLabel heightLbl =
                    newLbl(Intl.intl("Height:"),
                            Intl.intl("The height used when performing collisions with other occupants."));

            d_height = new VerboseCurveEditor(0, false, d_curveOpts);

            // With OPT_CONSTANT alone, the combo boxes of both curve editors are disabled.
            if (d_curveOpts == VerboseCurveEditor.OPT_CONSTANT) {
                // Only an exact match with OPT_CONSTANT disables the combos; any combined option
                // set leaves the curve type selectable.
                d_shoulderWidth.getComboBox().setEnabled(false);
                d_height.getComboBox().setEnabled(false);
            }

            guiLabel vehicleShapeLbl = newLbl(Intl.intl("Vehicle Shape:"), Intl.intl("Shape of the vehicle agent."));

            d_cbVehicleShape = new MerlinComboBox<>(MerlinApp.getApp().getData(), VehicleShape.class);
            // Fixes the vehicle combo's preferred width at 150 pixels and keeps its natural
            // height.
            d_cbVehicleShape.setPreferredSize(new Dimension(150, d_cbVehicleShape.getPreferredSize().height));

            String reduceCBLabel = Intl.intl("Reduce diameter to resolve congestion");
            guiLabel redFactorLabelCylinder =
                    newLbl(Intl.intl("Reduction Factor:"),
                            Intl.intl("The fraction by which an occupant can reduce his/her radius to move past others."));

            guiLabel redFactorLabelPolygon =
                    newLbl(Intl.intl("Reduction Factor:"),
                            Intl.intl("The fraction by which an occupant can reduce his/her radius to move past others."));

            guiLabel minDiamGeomLbl =
                    newLbl(Intl.intl("Minimum Diameter:"),
                            Intl.intl("The minimum diameter to which an occupant can reduce its body to move past narrow geometry."));

            d_reduceDiamOccsCyl = new guiCheckBox(reduceCBLabel);
            d_reduceDiamOccsPol = new guiCheckBox(reduceCBLabel);

            d_reduceDiamGeom = new guiCheckBox(Intl.intl("Reduce diameter to move through narrow geometry"));
            // The tooltip states that the reduced geometry diameter applies to steering mode and
            // is not used by SFPE mode.
            d_reduceDiamGeom.setToolTipText(Intl
                    .intl("Reduced diameter applies only to steering-mode simulations and is not used by SFPE-mode simulations."));

            // Both reduction factors are limited by the field's range to values from 0.0 to 1.0.
            d_redFactorOccsCyl = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));
            d_redFactorOccsPol = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));

            // The minimum geometry diameter is entered in centimetres.
            d_minDiamGeom = new MerlinUDF(SI.CENTI(SI.METER));

            // The two factor fields and the minimum-diameter field share a 90-pixel preferred
            // width so they line up across the cards.
            int redFldWidth = 90;
            d_redFactorOccsCyl.setPreferredSize(new Dimension(redFldWidth, d_redFactorOccsCyl.getPreferredSize().height));
            d_redFactorOccsPol.setPreferredSize(new Dimension(redFldWidth, d_redFactorOccsPol.getPreferredSize().height));
            d_minDiamGeom.setPreferredSize(new Dimension(redFldWidth, d_minDiamGeom.getPreferredSize().height));

            // Button that brings up the editor for the vehicle shapes.
            HTMLBtn btnVeh = new HTMLBtn(Intl.intl("Edit..."));
            // The Edit button opens the vehicle-shape editor through UIHook, passing the shape
            // currently selected in the combo.
            btnVeh.addActionListener(e -> {
                UIHook.run(ShapePnl.this, "Edit Vehicle Shapes", new AMerlinOp() {
                    @Override
                    public void run(MerlinApp app, MerlinData data) {
                        EditProps.editVehicleShapes(MerlinApp.getApp(), MerlinApp.getApp().getData(),
                                Optional.of(d_cbVehicleShape.getSelectedItem()));
                    }
                }, 0);
            });

            // LinkStatus.link couples each checkbox with the field and label it controls, one link
            // per checkbox.
            LinkStatus.link(d_reduceDiamOccsCyl, d_redFactorOccsCyl, redFactorLabelCylinder);
            LinkStatus.link(d_reduceDiamOccsPol, d_redFactorOccsPol, redFactorLabelPolygon);
            LinkStatus.link(d_reduceDiamGeom, d_minDiamGeom, minDiamGeomLbl);

            guiPanel cylPnl = new guiPanel();

            // Cylinder card: diameter and height curves, then the congestion checkbox with its
            // factor and the narrow-geometry checkbox with its minimum diameter.
            GridBagHelper gbhCyl = new GridBagHelper(cylPnl);
            gbhCyl.add(shoulderWidthLbl);
            d_shoulderWidth.addTwoComps(gbhCyl, false);
            gbhCyl.add(heightLbl);

            d_height.addTwoComps(gbhCyl, false);

            gbhCyl.addRow(d_reduceDiamOccsCyl, GridBagHelper.REMAINING);
            gbhCyl.addIdentRow(redFactorLabelCylinder, 2, d_redFactorOccsCyl);

            gbhCyl.addRow(d_reduceDiamGeom, GridBagHelper.REMAINING);
            gbhCyl.addIdentRow(minDiamGeomLbl, 2, d_minDiamGeom);

            gbhCyl.finalizeRows();

            // Polygon card: only the vehicle shape with its Edit button and the congestion
            // reduction; it has no diameter, height or narrow-geometry settings.
            guiPanel polPnl = new guiPanel();
            GridBagHelper gbhPol = new GridBagHelper(polPnl);
            gbhPol.addRow(vehicleShapeLbl, d_cbVehicleShape, GridBagHelper.Fill.HORIZONTAL, btnVeh);

            gbhPol.addRow(d_reduceDiamOccsPol, GridBagHelper.REMAINING);
            gbhPol.addIdentRow(redFactorLabelPolygon, d_redFactorOccsPol);

            gbhPol.finalizeRows();

            d_cbShapeType = new guiComboBox<>(ShapeTypeEnum.values());

            // Without this renderer the combo would show the enum constant names; it shows the
            // localized name and sets the item's tooltip instead.
            d_cbShapeType.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                        boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    ShapeTypeEnum ste = (ShapeTypeEnum) value;
                    setText(ste.name);
                    this.setToolTipText(ste.tt);

                    return this;
                }
            });

            // A selection change fires a DESELECTED event for the old item and a SELECTED event
            // for the new one; only the latter updates the combo's tooltip.
            d_cbShapeType.addItemListener(evt -> {
                if (evt.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }

                ShapeTypeEnum shapeType = d_cbShapeType.getSelectedItem();
                d_cbShapeType.setToolTipText(shapeType.tt);
            });

            // The cards are keyed by ShapeTypeEnum.name, and the listener below shows the card
            // under the same key, so the two must keep using that field.
            CardLayout cardLayout = new CardLayout();
            d_cardPanel = new guiPanel(cardLayout);
            d_cardPanel.add(cylPnl, ShapeTypeEnum.CYLINDER.name);
            d_cardPanel.add(polPnl, ShapeTypeEnum.POLYGON.name);

            d_cbShapeType.addItemListener(e -> {
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }

                ShapeTypeEnum shapeType = d_cbShapeType.getSelectedItem();
                cardLayout.show(d_cardPanel, shapeType.name);
            });

            // The panel lays itself out through add, which also sets d_parent to itself; a host
            // panel can call add again to place the same rows in its own grid.
            GridBagHelper gbh = new GridBagHelper(this);
            add(gbh, this);

            loadDefaults();
        }

        /**
         * Adds the shape-type row and the card panel to the given grid and records parent as the
         * owner for validation dialogs.
         */
        public void add(GridBagHelper gbh, Component parent) {
            gbh.addRow(Intl.intl("Shape:"), d_cbShapeType, GridBagHelper.Fill.HORIZONTAL);
            gbh.addIdentRow(d_cardPanel, 1.0, 5);
            d_parent = parent;
        }

        /**
         * Shows a stored shape; a null shape leaves the panel at its defaults.
         */
        public void load(OccShape shape) {
            // Defaults come first, so any null member of the shape keeps its default value and a
            // polygon shape still leaves sensible cylinder values behind.
            loadDefaults();

            if (shape == null) {
                return;
            }

            // Load common shape properties.
            if (shape.shoulderWidth != null) {
                d_shoulderWidth.setValue(shape.shoulderWidth);
            }

            if (shape.geomShoulderWidth != null) {
                d_minDiamGeom.setValue(shape.geomShoulderWidth);
            }

            if (shape.height != null) {
                d_height.setValue(shape.height);
            }

            // One stored factor feeds both the cylinder and the polygon field, so switching the
            // shape type keeps the same factor visible.
            if (shape.minSqueezeFactor != null) {
                d_redFactorOccsCyl.setValue(shape.minSqueezeFactor);
                d_redFactorOccsPol.setValue(shape.minSqueezeFactor);
            }

            // For a polygon the narrow-geometry checkbox is left as loadDefaults set it, because
            // that option belongs to the cylinder card only.
            switch (shape.type) {
                case CYLINDER:
                    d_cbShapeType.setSelectedItem(ShapeTypeEnum.CYLINDER);
                    d_reduceDiamGeom.setSelected(shape.geomShoulderWidth != null);

                    d_reduceDiamOccsCyl.setSelected(shape.minSqueezeFactor != null);
                    break;
                case POLYGON:
                    d_cbShapeType.setSelectedItem(ShapeTypeEnum.POLYGON);
                    d_cbVehicleShape.setSelectedItem(shape.vehicleShape);
                    d_reduceDiamOccsPol.setSelected(shape.minSqueezeFactor != null);
                    break;
                default:
                    break;
            }
        }

        /**
         * Resets every control to the OccProfile defaults; the minimum geometry diameter falls
         * back to 33 cm when its property has no default.
         */
        private void loadDefaults() {
            d_shoulderWidth.setValue(OccProfile.PROP_DIAMETER.defVal);
            d_height.setValue(OccProfile.PROP_HEIGHT.defVal);
            d_redFactorOccsCyl.setValue(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);
            d_redFactorOccsPol.setValue(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);
            d_minDiamGeom
                    .setValue(OccProfile.PROP_GEOM_DIAMETER.defVal != null
                            ? OccProfile.PROP_GEOM_DIAMETER.defVal
                            : new UnitDouble(33.0, SI.CENTI(SI.METER)));

            // Each reduce checkbox starts checked only when the matching default value is
            // non-null.
            d_reduceDiamOccsCyl.setSelected(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal != null);
            d_reduceDiamOccsPol.setSelected(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal != null);
            d_reduceDiamGeom.setSelected(OccProfile.PROP_GEOM_DIAMETER.defVal != null);

            // Selects the first vehicle shape and then the cylinder card, so a fresh panel shows
            // the cylinder settings.
            d_cbVehicleShape.setSelectedIndex(0);
            d_cbShapeType.setSelectedItem(ShapeTypeEnum.CYLINDER);
        }

        /**
         * Builds an OccShape from the selected card only; the other card's fields are passed as
         * null. For example, a polygon with reduction unchecked yields OccShape(vehicle, null,
         * null, null, null).
         */
        public OccShape save() {
            VehicleShape vehicleShape = null;
            ICurve shoulderWidth = null;
            UnitDouble geomDiameter = null;
            ICurve height = null;
            Double reductionFactor = null;

            ShapeTypeEnum type = d_cbShapeType.getSelectedItem();
            boolean isCylinder = type.equals(ShapeTypeEnum.CYLINDER);
            boolean isVehicle = type.equals(ShapeTypeEnum.POLYGON);

            if (isCylinder) {
                shoulderWidth = d_shoulderWidth.getValue();
                // Unchecked options are stored as null, which is how load decides on the next open
                // whether to tick the checkbox.
                geomDiameter = d_reduceDiamGeom.isSelected() ? d_minDiamGeom.getValue() : null;
                height = d_height.getValue();
                reductionFactor = d_reduceDiamOccsCyl.isSelected() ? d_redFactorOccsCyl.getValue() : null;
            }
            else if (isVehicle) {
                vehicleShape = d_cbVehicleShape.getSelectedItem();
                reductionFactor = d_reduceDiamOccsPol.isSelected() ? d_redFactorOccsPol.getValue() : null;
            }

            return new OccShape(vehicleShape, shoulderWidth, geomDiameter, height, reductionFactor);
        }

        @Override
        public boolean validateData(boolean verbose, boolean editing) {
            if (!super.validateData(verbose, editing)) {
                return false;
            }

            // The minimum diameter for narrow geometry must be smaller than the smallest regular diameter.
            OccShape shape = save();
            if (shape.type == ShapeType.CYLINDER && shape.geomShoulderWidth != null) {
                // Both values are compared in metres; with a diameter curve whose minimum is 45
                // cm, a minimum diameter of 50 cm or 45 cm fails, while 33 cm passes.
                if (theUtil.ge(shape.geomShoulderWidth.get(SI.METER), shape.shoulderWidth.getMin().get(SI.METER), 0.0)) {
                    // The error dialog appears only in verbose mode; the check fails either way.
                    if (verbose) {
                        String msg =
                                Intl.intl("Minimum diameter for movement through narrow geometry must be smaller than the regular diameter.");
                        JOptionPane.showMessageDialog(d_parent, msg, Intl.intl("Invalid Minimum Diameter"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Button that shows a one-line summary of an OccShape and edits it in a modal dialog with a
     * ShapePnl.
     */
    public static class ShapeEditor extends HTMLBtn implements Modifiable, IValEditor<OccShape>, UnitUpdatableComponent {
        /**
         * Notified after each accepted edit that changed the shape.
         */
        private final Comm d_comm;
        /**
         * The current shape; null makes the button show <mixed>.
         */
        private OccShape d_shape;
        private boolean d_modified;
        /**
         * Optional link that receives every accepted shape through editModel.
         */
        private OccEditorPanel.ShapePropConn d_shapePropConn;

        /**
         * The panel of the most recent dialog.
         */
        private ShapePnl d_pnl;

        public ShapeEditor(Comm comm, int curveOpts) {
            super("");
            d_comm = comm;
            d_modified = false;

            // Only with OPT_CONSTANT does the editor register for unit changes. It then rebuilds
            // its text, which getDisplayUnit keeps in centimetres.
            if (curveOpts == VerboseCurveEditor.OPT_CONSTANT) {
                UnitUpdator.addComp(this);
            }

            // Each click opens a modal dialog on a fresh ShapePnl loaded from the current shape,
            // so a canceled dialog leaves nothing behind.
            addActionListener(evt -> {
                guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(ShapeEditor.this), Intl.intl("Shape"),
                        9);
                dlg.setResizable(true);

                d_pnl = new ShapePnl(curveOpts);
                d_pnl.load(d_shape);
                dlg.getDialogPane().add(d_pnl);
                dlg.setResizable(false);
                // A doModal result of 1 is taken as acceptance; any other result discards the
                // dialog's values.
                if (dlg.doModal() == 1) {
                    OccShape shape = d_pnl.save();
                    if (!Objects.equals(shape, d_shape)) {
                        // setValue clears the modified flag, so setModified(true) must come after
                        // it for the edit to count.
                        setValue(shape);
                        setModified(true);
                        d_comm.touch(evt);

                        if (d_shapePropConn != null) {
                            d_shapePropConn.editModel(shape);
                        }
                    }
                }
            });
            // Sets the initial button text; with no shape yet it shows <mixed>.
            update();
        }

        @Override
        public void add(GridBagHelper gridPanel) {
            gridPanel.add(this, 1.0);
        }

        @Override
        public JComponent getComponent() {
            return this;
        }

        @Override
        public Class<OccShape> getType() {
            return OccShape.class;
        }

        @Override
        public boolean isModified() {
            return d_modified;
        }

        @Override
        public void setModified(boolean modified) {
            d_modified = modified;
        }

        @Override
        public void setValue(OccShape shape) {
            if (Objects.equals(shape, d_shape)) {
                return;
            }

            d_shape = shape;
            update();
            setModified(false);
        }

        @Override
        public OccShape getValue() {
            return d_shape;
        }

        public void update() {
            // The button renders HTML, so <mixed> is written with escaped angle brackets to appear
            // literally.
            setText(d_shape != null ? format(d_shape) : Intl.intl("&lt;mixed&gt;"));
        }

        public static String format(OccShape shape) {
            // Cylinders show the diameter curve under the label "shoulder width"; any other type
            // shows the vehicle shape's name.
            if (shape.type == ShapeType.CYLINDER) {
                return String.format(Intl.intl("Cylinder: shoulder width = %s"),
                        guiCurveUtil.format(shape.shoulderWidth, 6));
            }
            else {
                return String.format(Intl.intl("Polygon: %s"), shape.vehicleShape.getName());
            }
        }

        /**
         * Holds one connection; a second call replaces the first.
         */
        public void addConnection(OccEditorPanel.ShapePropConn shapePropConn) {
            d_shapePropConn = shapePropConn;
        }

        /**
         * When the display unit changes, the text is rebuilt from the current shape.
         */
        @Override
        public void update(Unit unit) {
            update();
        }

        /* Always displays in cm. */
        @Override
        public Unit<?> getDisplayUnit() {
            return SI.CENTI(SI.METER);
        }
    }

    /**
     * Adapts an editor of plain IFunction1d values to ConstProfileFunction: load unwraps the
     * stored function and save wraps the editor's value.
     */
    public static class ProfileFunctionEditor extends AValEditor<ConstProfileFunction> {
        private final IValEditor<? extends IFunction1d> d_fed;

        public ProfileFunctionEditor(IValEditor<? extends IFunction1d> fed) {
            super(ConstProfileFunction.class);

            // registerEd is inherited from AValEditor; the wrapped editor is laid out in this
            // panel's own grid.
            d_fed = registerEd(fed);

            GridBagHelper gbh = new GridBagHelper(this);
            add(gbh);
            gbh.finalizeRows();
        }

        @Override
        public void add(GridBagHelper gridPanel) {
            d_fed.add(gridPanel);
        }

        /**
         * The raw cast lets the wildcard-typed editor accept the unwrapped function.
         */
        @Override
        protected void loadValue(ConstProfileFunction value) {
            ((IValEditor) d_fed).setValue(value.function);
        }

        @Override
        protected ConstProfileFunction saveValue() {
            // A new wrapper is built on every save, even when the function is unchanged.
            return new ConstProfileFunction(d_fed.getValue());
        }
    }

    /**
     * Builds a "desc:" label for a function property; the long description becomes the tooltip
     * only when it is present.
     */
    private static guiLabel newLabel(Function1dProp prop) {
        guiLabel lbl = new guiLabel(prop.desc + ":");
        if (prop.longDesc != null) {
            lbl.setToolTipText(prop.longDesc);
        }
        return lbl;
    }

    /**
     * Builds the editor for a stair or ramp speed-density function. The first mode, From Level
     * Terrain, stores the shared FromLevelFundamental instance; one further mode per function type
     * from Function1dEditorFactory stores an explicit ConstProfileFunction.
     */
    public static IValEditor<OccProfile.IProfileFunction> newSlopedFundEditor(
            final OccProfile.ProfileFunctionProp prop, final Supplier<IFunction1d> lvlFundGetter) {
        Collection<Entry<IFunction1d, IFunction1d>> funcEntries =
                (Collection) Function1dEditorFactory.getEntries(prop.fprop, false, lvlFundGetter, 7);
        // One extra slot for the fixed From Level Terrain entry placed first.
        List<Entry<OccProfile.IProfileFunction, ? extends IProfileFunction>> entries = new ArrayList<>(funcEntries.size() + 1);
        // A FixedValEditor holds the single FromLevelFundamental instance, so this mode has
        // nothing to edit and its converter returns that instance whatever the input.
        entries.add(new Entry<>(Intl.intl("From Level Terrain"),
                Intl.intl("Use the same speed-density function as for level terrain."),
                new FixedValEditor<>(OccProfile.FromLevelFundamental.class, OccProfile.FromLevelFundamental.INSTANCE),
                (Predicate<OccProfile.FromLevelFundamental>) o -> o != null, () -> true,
                o -> OccProfile.FromLevelFundamental.INSTANCE));

        for (Entry<IFunction1d, IFunction1d> entry : funcEntries) {
            // Each function type's editor is wrapped in a ProfileFunctionEditor so its values fit
            // the IProfileFunction type of this editor.
            entries.add(new Entry<>(entry.key, entry.tooltip, new ProfileFunctionEditor(entry.editor), value -> {
                // Only explicit functions can match these entries, and only when the wrapped
                // function has the entry editor's type and passes its filter.
                if (value == null || !(value instanceof ConstProfileFunction)) {
                    return false;
                }

                IFunction1d fund = ((ConstProfileFunction) value).function;
                return entry.editor.getType().isInstance(fund) && entry.filter.test(fund);
            }, entry.init, value -> {
                // With no value, the entry's converter starts from null.
                if (value == null) {
                    return new ConstProfileFunction(entry.converter.apply(null));
                }
                else if (value instanceof FromLevelFundamental) {
                    // Switching away from From Level Terrain starts from the level-terrain
                    // function that lvlFundGetter returns at that moment.
                    return new ConstProfileFunction(entry.converter.apply(lvlFundGetter.get()));
                }
                else if (value instanceof ConstProfileFunction) {
                    // When the converter returns the same function object, the existing wrapper is
                    // kept instead of a new one.
                    ConstProfileFunction fund = (ConstProfileFunction) value;
                    IFunction1d result = entry.converter.apply(fund.function);
                    return result == fund.function ? fund : new ConstProfileFunction(result);
                }
                else {
                    assert false;
                    return null;
                }
            }));
        }
        return new MultiValEditor<>(OccProfile.IProfileFunction.class, entries, false);
    }

    /**
     * Edits the four properties of one slope kind: up speed, up speed-density function, down speed
     * and down speed-density function, each in its own labeled row. The stair and ramp tabs use
     * one instance each.
     */
    private static class SlopedSpeedEditor extends guiPanel {
        private final Function1dProp d_upSpeedProp;
        private final ProfileFunctionProp d_upFundProp;
        private final Function1dProp d_downSpeedProp;
        private final ProfileFunctionProp d_downFundProp;
        private final IValEditor<IFunction1d> d_upEditor;
        private final IValEditor<OccProfile.IProfileFunction> d_upFundEditor;
        private final IValEditor<IFunction1d> d_downEditor;
        private final IValEditor<OccProfile.IProfileFunction> d_downFundEditor;

        public SlopedSpeedEditor(String title, Supplier<IFunction1d> lvlFundGetter, Function1dProp upSpeedProp,
                ProfileFunctionProp upFundProp, Function1dProp downSpeedProp, ProfileFunctionProp downFundProp,
                IFunction1d sfpeFunction) {
            d_upSpeedProp = upSpeedProp;
            d_upFundProp = upFundProp;
            d_downSpeedProp = downSpeedProp;
            d_downFundProp = downFundProp;

            // Speed editors come from Function1dEditorFactory.nonNullable with a supplier that
            // returns null.
            d_upEditor =
                    registerEd(Function1dEditorFactory.nonNullable(d_upSpeedProp, false, () -> null, 7));
            // The speed-density editors get lvlFundGetter so From Level Terrain can be converted
            // into the current level-terrain function.
            d_upFundEditor = registerEd(newSlopedFundEditor(d_upFundProp, lvlFundGetter));

            d_downEditor =
                    registerEd(Function1dEditorFactory.nonNullable(d_downSpeedProp, false, () -> null, 7));
            d_downFundEditor = registerEd(newSlopedFundEditor(d_downFundProp, lvlFundGetter));

            guiLabel lblUpSpeed = ProfilesPanel.newLabel(d_upSpeedProp);
            guiLabel lblUpFundProp = ProfilesPanel.newLabel(d_upFundProp.fprop);

            guiLabel lblDownSpeed = ProfilesPanel.newLabel(d_downSpeedProp);
            guiLabel lblDownFundProp = ProfilesPanel.newLabel(d_downFundProp.fprop);

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.add(lblUpSpeed);
            d_upEditor.add(gbh);
            gbh.nextRow();

            gbh.add(lblUpFundProp);
            d_upFundEditor.add(gbh);
            gbh.nextRow();

            gbh.add(lblDownSpeed);
            d_downEditor.add(gbh);
            gbh.nextRow();

            gbh.add(lblDownFundProp);
            d_downFundEditor.add(gbh);
            gbh.nextRow();

            gbh.finalizeRows();
        }

        /**
         * Re-fires each child editor's value change as a "value" property change on this panel.
         */
        private <T extends IValEditor<?>> T registerEd(T ed) {
            ed.addValueListener(evt -> {
                firePropertyChange("value", evt.getOldValue(), evt.getNewValue());
            });
            return ed;
        }

        /**
         * Reads the four properties from obj into the four editors.
         */
        public void load(OccProfile obj) {
            d_upEditor.setValue(obj.getProperty(d_upSpeedProp));
            d_upFundEditor.setValue(obj.getProperty(d_upFundProp));
            d_downEditor.setValue(obj.getProperty(d_downSpeedProp));
            d_downFundEditor.setValue(obj.getProperty(d_downFundProp));
        }

        /**
         * Writes the four editors' values into obj through setIfNotDefault.
         */
        public void save(OccProfile obj) {
            obj.setIfNotDefault(d_upSpeedProp, d_upEditor.getValue());
            obj.setIfNotDefault(d_upFundProp, d_upFundEditor.getValue());
            obj.setIfNotDefault(d_downSpeedProp, d_downEditor.getValue());
            obj.setIfNotDefault(d_downFundProp, d_downFundEditor.getValue());
        }
    }

    /**
     * Popup editor for every speed property of a profile: level speed and speed-density function
     * on one tab, stair and ramp properties on the others. Its value is a fresh OccProfile that
     * carries only these properties.
     */
    private static class AdvancedSpeedEditor extends AValEditor<OccProfile> {
        private final VerboseCurveEditor d_levelSpeed;
        private final IValEditor<IFunction1d> d_levelFundamental;

        private final SlopedSpeedEditor d_stairEditor;
        private final SlopedSpeedEditor d_rampEditor;

        public AdvancedSpeedEditor() {
            super(OccProfile.class);

            // Level speed curve editor built with VerboseCurveEditor's first argument 5.
            d_levelSpeed = registerEd(new VerboseCurveEditor(5, false));
            d_levelFundamental =
                    registerEd(Function1dEditorFactory.nonNullable(PROP_FUNDAMENTAL, false, () -> null, 7));

            // The stair and ramp editors read the level-terrain function lazily through the
            // lambda, so a conversion picks up whatever the level tab holds at that moment.
            d_stairEditor =
                    registerEd(new SlopedSpeedEditor(Intl.intl("Stair"), () -> d_levelFundamental.getValue(),
                            PROP_STAIR_SPEED_UP, PROP_STAIR_FUNDAMENTAL_UP, PROP_STAIR_SPEED_DOWN,
                            PROP_STAIR_FUNDAMENTAL_DOWN, SFPE_STAIR_FUNCTION));

            d_rampEditor =
                    registerEd(new SlopedSpeedEditor(Intl.intl("Ramp"), () -> d_levelFundamental.getValue(),
                            PROP_RAMP_SPEED_UP, PROP_RAMP_FUNDAMENTAL_UP, PROP_RAMP_SPEED_DOWN,
                            PROP_RAMP_FUNDAMENTAL_DOWN, SFPE_RAMP_FUNCTION));

            guiPanel levelPanel = new guiPanel();
            GridBagHelper gbhLevel = new GridBagHelper(levelPanel, true);
            gbhLevel.add(Intl.intl("Speed:"));
            d_levelSpeed.add(gbhLevel);
            gbhLevel.nextRow();
            gbhLevel.add(ProfilesPanel.newLabel(PROP_FUNDAMENTAL));
            d_levelFundamental.add(gbhLevel);
            gbhLevel.nextRow();
            gbhLevel.finalizeRows();

            guiPanel stairPanel = new guiPanel();
            GridBagHelper gbhStair = new GridBagHelper(stairPanel, true);
            gbhStair.addFilledRow(d_stairEditor);
            gbhStair.finalizeRows();

            guiPanel rampPanel = new guiPanel();
            GridBagHelper gbhRamp = new GridBagHelper(rampPanel, true);
            gbhRamp.addFilledRow(d_rampEditor);
            gbhRamp.finalizeRows();

            JTabbedPane tp = new JTabbedPane();
            tp.addTab(Intl.intl("Level Terrain"), levelPanel);
            tp.addTab(Intl.intl("Stairs"), stairPanel);
            tp.addTab(Intl.intl("Ramps"), rampPanel);

            JButton btnReset = new JButton(Intl.intl("Reset to Defaults..."));
            btnReset.setToolTipText(Intl.intl("Resets the advanced speed properties."));
            // After confirmation every tab is loaded from a default profile; nothing is written
            // until the popup's value is accepted.
            btnReset.addActionListener(evt -> {
                if (!ProfilesPanel.checkReset(this, Intl.intl("Speed"))) {
                    return;
                }

                setValue(new OccProfile());
            });

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addFilledRow(tp);
            
            // SFPE Mode NOTE.
            gbh.addFilledRow("<html>" + Intl.intl("NOTE: When simulating in SFPE mode, all advanced speed properties are ignored except for <i>Speed</i>."));
            
            // The reset button sits alone below the tabs and the SFPE note.
            gbh.addRow(btnReset, GridBagHelper.REMAINING);
            gbh.finalizeRows();
        }

        @Override
        protected void updateValue() {
            super.updateValue();
        }

        @Override
        public void add(GridBagHelper gridPanel) {
            gridPanel.add(this, 1.0);
        }

        /**
         * Loads the level values and then the stair and ramp editors from the same profile.
         */
        @Override
        protected void loadValue(OccProfile obj) {
            d_levelSpeed.setValue(obj.getProperty(PROP_MAXVEL));
            d_levelFundamental.setValue(obj.getProperty(PROP_FUNDAMENTAL));
            d_stairEditor.load(obj);
            d_rampEditor.load(obj);
        }

        /**
         * Builds a new profile and writes only the level speed, level speed-density function and
         * the eight stair and ramp values; all other properties stay at their defaults.
         */
        @Override
        protected OccProfile saveValue() {
            OccProfile obj = new OccProfile();
            obj.setIfNotDefault(PROP_MAXVEL, d_levelSpeed.getValue());
            obj.setIfNotDefault(PROP_FUNDAMENTAL, d_levelFundamental.getValue());
            d_stairEditor.save(obj);
            d_rampEditor.save(obj);
            return obj;
        }

        /**
         * Summary text for the Advanced button: the speed curve, then one suffix per customized
         * group. A profile with only a custom stair up speed gives "Speed=<curve>; Custom stair
         * speed".
         */
        public static String format(OccProfile profile) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(Intl.intl("Speed=%s"), guiCurveUtil.format(profile.getProperty(PROP_MAXVEL))));

            if (isCustom(profile, PROP_FUNDAMENTAL)) {
                sb.append("; ");
                sb.append(Intl.intl("Custom speed-density profile"));
            }

            if (isCustom(profile, PROP_STAIR_FUNDAMENTAL_DOWN, PROP_STAIR_FUNDAMENTAL_UP, PROP_STAIR_SPEED_DOWN,
                    PROP_STAIR_SPEED_UP)) {
                sb.append("; ");
                sb.append(Intl.intl("Custom stair speed"));
            }

            if (isCustom(profile, PROP_RAMP_FUNDAMENTAL_DOWN, PROP_RAMP_FUNDAMENTAL_UP, PROP_RAMP_SPEED_DOWN,
                    PROP_RAMP_SPEED_UP)) {
                sb.append("; ");
                sb.append(Intl.intl("Custom ramp speed"));
            }

            return sb.toString();
        }

        /**
         * True as soon as any of the given properties differs from its default under
         * Objects.equals; an empty list gives false.
         */
        private static boolean isCustom(OccProfile profile, Prop<?>... props) {
            for (Prop<?> prop : props) {
                Object val = profile.getProperty(prop);
                if (!Objects.equals(val, prop.defVal)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Edits a profile as just its max-velocity curve by wrapping one curve editor; used by the
     * basic modes of the speed editor.
     */
    private static class ProfileSpeedEditor extends AValEditor<OccProfile> {
        private final IValEditor<? extends ICurve> d_curveEditor;

        public ProfileSpeedEditor(IValEditor<? extends ICurve> curveEditor) {
            super(OccProfile.class);

            d_curveEditor = curveEditor;
            // Every change in the curve editor triggers updateValue, which produces a new profile
            // value.
            d_curveEditor.addValueListener(evt -> updateValue());
            // The curve component is also added to this panel directly; add(GridBagHelper) puts it
            // into another grid instead.
            add(d_curveEditor.getComponent());
        }

        @Override
        public void add(GridBagHelper gridPanel) {
            gridPanel.add(d_curveEditor.getComponent(), 1.0);
        }

        /**
         * The raw cast lets the wildcard-typed curve editor accept the stored max-velocity curve.
         */
        @Override
        protected void loadValue(OccProfile obj) {
            ((IValEditor) d_curveEditor).setValue(obj.getProperty(PROP_MAXVEL));
        }

        @Override
        protected OccProfile saveValue() {
            OccProfile obj = new OccProfile();
            obj.setProperty(PROP_MAXVEL, d_curveEditor.getValue());
            return obj;
        }
    }

    /**
     * The ten speed properties copied between a full profile and the speed editor's value;
     * hasCustom skips PROP_MAXVEL, and AdvancedSpeedEditor.format checks the other nine in groups.
     */
    private static final List<Prop<?>> ADVANCED_SPEED_PROPS = Arrays.asList(
            PROP_MAXVEL,
            PROP_FUNDAMENTAL,

            PROP_STAIR_SPEED_UP,
            PROP_STAIR_FUNDAMENTAL_UP,
            PROP_STAIR_SPEED_DOWN,
            PROP_STAIR_FUNDAMENTAL_DOWN,

            PROP_RAMP_SPEED_UP,
            PROP_RAMP_FUNDAMENTAL_UP,
            PROP_RAMP_SPEED_DOWN,
            PROP_RAMP_FUNDAMENTAL_DOWN);

    /**
     * First tab: priority level, the multi-mode speed editor and the occupant shape rows, with a
     * reset to defaults.
     */
    private static class CharPanel extends guiPanel {
        private static final String TITLE = Intl.intl("Characteristics");

        private final IValEditor<OccProfile> d_speed;
        private final guiIntField d_priorityFld;
        private final JButton d_resetBtn;
        private final ShapePnl d_shapePnl;

        public CharPanel() {
            guiLabel speedLbl = newLbl(Intl.intl("Speed:"), Intl.intl("The occupant's maximum velocity"));
            d_speed = newSpeedEditor();

            guiLabel priorityLbl =
                    newLbl(Intl.intl("Priority Level:"),
                            Intl.intl("The priority of the occupant.  Higher values indicate higher priority."));
            // Priority accepts whole numbers from 0 upward.
            d_priorityFld = new guiIntField(IntVR.above(0, true));
            d_priorityFld.setColumns(6);

            // The shape panel is built with every curve option; its rows are moved into this tab's
            // grid below.
            d_shapePnl = new ShapePnl(VerboseCurveEditor.OPT_ALL);

            d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
            // Reset first asks for confirmation, then loads a default profile.
            d_resetBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    if (!checkReset(CharPanel.this, TITLE)) {
                        return;
                    }

                    // init clears the modified flag, so setModified(true) must follow for the
                    // reset to count as an edit.
                    init(new OccProfile());
                    setModified(true);
                }
            });

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(priorityLbl, d_priorityFld, 1, GridBagHelper.Fill.HORIZONTAL);
            gbh.add(speedLbl);
            d_speed.add(gbh);
            // Adding the shape panel's combo and cards to this grid moves those Swing components
            // out of the ShapePnl, which then only holds their state; validation dialogs are
            // parented to this tab.
            d_shapePnl.add(gbh, CharPanel.this);
            // Glue row with vertical weight 1.0 pushes the reset button to the bottom.
            gbh.addRow(Box.createGlue(), new double[] { 0.0, 1.0 });
            gbh.addRow(d_resetBtn, GridBagHelper.REMAINING);
        }

        /**
         * Loads speed, priority and shape from the profile and then marks the tab unmodified.
         */
        public void init(OccProfile obj) {
            assert obj != null;

            // The speed editor gets a fresh profile holding only the ten speed properties, not the
            // whole profile.
            d_speed.setValue(getSpeedVal(obj));
            // The priority is stored as an urn but shown as its dominant value; commit writes back
            // a single-value urn, so a distribution of priorities collapses to that value on save.
            d_priorityFld.setValue(UrnUtil.getDominant(obj.getProperty(OccProfile.PROP_PRIORITY_LEVEL)));
            d_shapePnl.load(obj.getProperty(PROP_SHAPE));

            setModified(false);
        }

        private static <T> IUrn<T> toUrn(T val) {
            return new Urn<>(val);
        }

        /**
         * Writes speed, priority and shape into obj; the modified flag is cleared only when update
         * is true.
         */
        public void commit(OccProfile obj, boolean update) {
            assert obj != null;

            saveSpeed(obj, d_speed.getValue());
            obj.setIfNotDefault(OccProfile.PROP_PRIORITY_LEVEL, toUrn(d_priorityFld.getValue()));
            obj.setIfNotDefault(OccProfile.PROP_SHAPE, d_shapePnl.save());
            if (update) {
                setModified(false);
            }
        }

        /**
         * Copies the ten speed properties of p into a new profile for the speed editor.
         */
        private OccProfile getSpeedVal(OccProfile p) {
            OccProfile speedProf = new OccProfile();
            copyAdvancedVals(p, speedProf);
            return speedProf;
        }

        /**
         * Copies the ten speed properties from the speed editor's profile back into p.
         */
        private void saveSpeed(OccProfile p, OccProfile speedProf) {
            copyAdvancedVals(speedProf, p);
        }

        /**
         * Copies from source into target, so the argument order sets the direction.
         */
        private static void copyAdvancedVals(OccProfile source, OccProfile target) {
            // Each of the ten properties goes through setIfNotDefault on the target.
            for (Prop prop : ADVANCED_SPEED_PROPS) {
                target.setIfNotDefault(prop, source.getProperty(prop));
            }
        }

        /**
         * After the inherited checks, the shape panel's diameter rule decides.
         */
        @Override
        public boolean validateData(boolean verbose, boolean editing) {
            if (!super.validateData(verbose, editing)) {
                return false;
            }

            return d_shapePnl.validateData(verbose, editing);
        }
    }

    /**
     * Second tab: initial orientation, assistance and one-way door options, escalator walking and
     * the component restrictions, with a reset to defaults.
     */
    private static class MovementPanel extends guiPanel {
        private static final String TITLE = Intl.intl("Movement");

        private final JButton d_resetBtn;
        private final guiCheckBox d_assisted;
        private final guiCheckBox d_requiresAssistance;
        private final guiCheckBox d_ignoreOnewayDoors;
        private final guiCheckBox d_walkOnEscalators;

        private VerboseCurveEditor d_orient;
        private CompRestrictionsPanel d_compRestrictionsPanel;

        public MovementPanel() {
            guiLabel directionLbl = new guiLabel(Intl.intl("Initial Orientation:"));
            directionLbl.setToolTipText(Intl
                    .intl("Set the initial orientation in degrees from positive x axis counter-clockwise"));
            // Orientation curve with an unbounded range.
            d_orient = new VerboseCurveEditor(7, false, UnitDoubleVR.unbounded());

            d_assisted = new guiCheckBox(Intl.intl("Requires Assistance"), false);
            d_assisted.setToolTipText(Intl
                    .intl("Controls whether the occupants require assistance from others to reach their desired exits."));

            d_requiresAssistance = new guiCheckBox(Intl.intl("Requires Assistance to Move"), false);
            d_requiresAssistance
                    .setToolTipText(Intl
                            .intl("Recommended for occupants that are unable to move under their own power (e.g. in a bed or other carrying device)."));

            // Starts checked, but init replaces the state from the profile.
            d_ignoreOnewayDoors = new guiCheckBox(Intl.intl("Ignore One-way Door Restrictions"), true);
            String tt =
                    Intl.intl("Controls whether occupants observe directionality of one-way doors,<br>"
                            + "stairs, and ramps. If they ignore it, they will go through in either <br>"
                            + "direction; if not, they will go only in the required direction.");
            tt = "<html>" + tt + "</html>";
            d_ignoreOnewayDoors.setToolTipText(tt);

            d_walkOnEscalators = new guiCheckBox(Intl.intl("Walk on Escalators"));
            tt =
                    Intl.intl("Controls whether occupants prefer to walk or stand on moving geometry<br>"
                            + "such as escalators.");
            tt = "<html>" + tt + "</html>";
            d_walkOnEscalators.setToolTipText(tt);

            d_compRestrictionsPanel = new CompRestrictionsPanel();

            d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
            d_resetBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Same reset order as the characteristics tab: init clears the modified flag,
                    // then setModified(true) marks the reset as an edit.
                    if (!checkReset(MovementPanel.this, TITLE)) {
                        return;
                    }

                    init(new OccProfile());
                    setModified(true);
                }
            });

            GridBagHelper gbh = new GridBagHelper(this);
            // The Requires Assistance row is shown only when MerlinApp.isFP() is true, yet init
            // and commit handle its value either way.
            if (MerlinApp.isFP()) {
                gbh.addRow(d_assisted, 1.0, GridBagHelper.REMAINING);
            }
            gbh.addRow(directionLbl, d_orient, 1.0, GridBagHelper.REMAINING);
            gbh.addRow(d_requiresAssistance, GridBagHelper.REMAINING);

            gbh.addRow(d_ignoreOnewayDoors, GridBagHelper.REMAINING);
            gbh.addRow(d_walkOnEscalators, GridBagHelper.REMAINING);

            gbh.addFilledRow(new TitleSeparator(Intl.intl("Restricted Components")));
            // The restriction rows sit indented under the separator.
            gbh.indent();
            d_compRestrictionsPanel.addToLayout(gbh);
            gbh.unindent();
            gbh.addRow(Box.createGlue(), new double[] { 0.0, 1.0 });
            gbh.addRow(d_resetBtn, GridBagHelper.REMAINING);
        }

        /**
         * Loads every option; boolean options are stored as urns and shown as their dominant
         * value.
         */
        public void init(OccProfile obj) {
            assert obj != null;
            d_orient.setValue(obj.getProperty(OccProfile.PROP_INIT_ORIENT));
            d_assisted.setSelected(UrnUtil.getDominant(obj.getProperty(OccProfile.PROP_ASSIST)));

            d_requiresAssistance.setSelected(UrnUtil.getDominant(obj.getProperty(OccProfile.PROP_REQUIRES_ASSISTANCE)));
            // The checkbox is the inverse of PROP_OBEY_ONEWAY_DOORS: a profile that obeys one-way
            // doors shows it unchecked, and commit negates again.
            d_ignoreOnewayDoors.setSelected(!UrnUtil.getDominant(obj.getProperty(OccProfile.PROP_OBEY_ONEWAY_DOORS)));
            d_walkOnEscalators.setSelected(UrnUtil.getDominant(obj.getProperty(OccProfile.PROP_WALK_ON_ESCALATORS)));

            d_compRestrictionsPanel.init(obj);
            setModified(false);
        }

        /**
         * Writes the options back as single-value urns, plus the orientation and a restrictions
         * object built fresh by the restrictions panel.
         */
        public void commit(OccProfile obj, boolean update) {
            assert obj != null;

            obj.setIfNotDefault(OccProfile.PROP_ASSIST, toUrn(d_assisted.isSelected()));
            obj.setIfNotDefault(OccProfile.PROP_REQUIRES_ASSISTANCE, toUrn(d_requiresAssistance.isSelected()));
            obj.setIfNotDefault(OccProfile.PROP_OBEY_ONEWAY_DOORS, toUrn(!d_ignoreOnewayDoors.isSelected()));
            obj.setIfNotDefault(OccProfile.PROP_WALK_ON_ESCALATORS, toUrn(d_walkOnEscalators.isSelected()));
            obj.setIfNotDefault(OccProfile.PROP_INIT_ORIENT, d_orient.getValue());
            obj.setIfNotDefault(OccProfile.PROP_RESTRICTED_COMPONENTS, d_compRestrictionsPanel.commit());

            if (update) {
                setModified(false);
            }
        }
    }

    /**
     * Plain helper, not a component, that builds and reads the restriction rows for doors, rooms,
     * stairs, ramps and elevators; addToLayout places its controls into a host grid. Each kind has
     * a mode combo, an accept or reject combo and an object chooser.
     */
    public static class CompRestrictionsPanel {
        private SetChooser<EgressDoor> d_doorChooser;
        private SetChooser<EgressRoom> d_roomChooser;
        private SetChooser<EgressStair> d_stairChooser;
        private SetChooser<EgressCorridor> d_rampChooser;
        private SetChooser<Elevator> d_elevatorChooser;

        /**
         * Mode combos offer All, None and From List; elevators add Based on Behavior.
         */
        private guiComboBox<String> d_roomModeCB = new guiComboBox<>(new String[] { ALL, NONE,
                FROM_LIST });
        private guiComboBox<String> d_doorModeCB = new guiComboBox<>(new String[] { ALL, NONE,
                FROM_LIST });
        private guiComboBox<String> d_stairModeCB = new guiComboBox<>(new String[] { ALL, NONE,
                FROM_LIST });
        private guiComboBox<String> d_rampModeCB = new guiComboBox<>(new String[] { ALL, NONE,
                FROM_LIST });
        private guiComboBox<String> d_elevatorModeCB = new guiComboBox<>(new String[] { ALL, NONE,
                FROM_LIST, FROM_BEHAVIOR });

        private guiComboBox<String> d_roomCB;
        private guiComboBox<String> d_doorCB;
        private guiComboBox<String> d_stairCB;
        private guiComboBox<String> d_rampCB;
        private guiComboBox<String> d_elevatorCB;

        /**
         * The localized strings are both the combo items and the keys that commitRestrictions
         * compares against with equals.
         */
        private static final String FROM_LIST = Intl.intl("From List...");
        private static final String ALL = Intl.intl("All");
        private static final String NONE = Intl.intl("None");

        private static final String ACCEPT = Intl.intl("Accept");
        private static final String REJECT = Intl.intl("Reject");

        private static final String FROM_BEHAVIOR = Intl.intl("Based on Behavior");

        public CompRestrictionsPanel() {
            // The elevator combo has the most items, so its preferred size is copied to the other
            // mode combos to keep the column even.
            Dimension d = d_elevatorModeCB.getPreferredSize();
            d_roomModeCB.setPreferredSize(d);
            d_doorModeCB.setPreferredSize(d);
            d_stairModeCB.setPreferredSize(d);
            d_rampModeCB.setPreferredSize(d);

            // Any mode change re-runs updateVisible for all five rows.
            d_roomModeCB.addItemListener(evt -> updateVisible());
            d_doorModeCB.addItemListener(evt -> updateVisible());
            d_stairModeCB.addItemListener(evt -> updateVisible());
            d_rampModeCB.addItemListener(evt -> updateVisible());
            d_elevatorModeCB.addItemListener(evt -> updateVisible());

            d_roomCB = new guiComboBox<>(new String[] { ACCEPT, REJECT });
            d_doorCB = new guiComboBox<>(new String[] { ACCEPT, REJECT });
            d_stairCB = new guiComboBox<>(new String[] { ACCEPT, REJECT });
            d_rampCB = new guiComboBox<>(new String[] { ACCEPT, REJECT });
            d_elevatorCB = new guiComboBox<>(new String[] { ACCEPT, REJECT });

            // The choosers browse data.floors for doors, rooms, stairs and ramps, and
            // data.elevators for elevators.
            MerlinData data = MerlinApp.getApp().getData();
            d_doorChooser =
                    new SetChooser<>(data, Intl.intl("Restricted Doors"), Intl.intl("none"), false, true, data.floors,
                            EgressDoor.class, Predicates.alwaysTrue());

            d_roomChooser =
                    new SetChooser<>(data, Intl.intl("Restricted Rooms"), Intl.intl("none"), false, true, data.floors,
                            EgressRoom.class, Predicates.alwaysTrue());

            d_stairChooser =
                    new SetChooser<>(data, Intl.intl("Restricted Stairs"), Intl.intl("none"), false, true, data.floors,
                            EgressStair.class, Predicates.alwaysTrue());

            // Stairs are themselves corridors, so the ramp chooser excludes EgressStair to offer
            // ramps only.
            d_rampChooser =
                    new SetChooser<>(data, Intl.intl("Restricted Ramps"), Intl.intl("none"), false, true, data.floors,
                            EgressCorridor.class, corridor -> !(corridor instanceof EgressStair));

            d_elevatorChooser =
                    new SetChooser<>(data, Intl.intl("Restricted Elevators"), Intl.intl("none"), false, true,
                            data.elevators, Elevator.class, Predicates.alwaysTrue());
        }

        /**
         * Reads PROP_RESTRICTED_COMPONENTS from the profile.
         */
        public void init(OccProfile profile) {
            init(profile.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS));
        }

        /**
         * With restrictions, each row gets its mode, accept or reject choice and objects; with
         * null, every mode combo is cleared, which hides the list controls and makes validateData
         * fail until a mode is picked.
         */
        public void init(OccProfile.CompRestrictions restrictions) {

            if (restrictions != null) {
                initCompRestrictions(d_doorModeCB, d_doorCB, d_doorChooser, restrictions, restrictions.doorInfo,
                        EgressDoor.class, null);
                initCompRestrictions(d_roomModeCB, d_roomCB, d_roomChooser, restrictions, restrictions.roomInfo,
                        EgressRoom.class, null);
                initCompRestrictions(d_stairModeCB, d_stairCB, d_stairChooser, restrictions, restrictions.stairInfo,
                        EgressStair.class, null);
                initCompRestrictions(d_rampModeCB, d_rampCB, d_rampChooser, restrictions, restrictions.rampInfo,
                        EgressCorridor.class, corridor -> !(corridor instanceof EgressStair));

                initCompRestrictions(d_elevatorModeCB, d_elevatorCB, d_elevatorChooser, restrictions,
                        restrictions.elevatorInfo, Elevator.class, null);
            }
            else {
                d_doorModeCB.setSelectedIndex(-1);
                d_roomModeCB.setSelectedIndex(-1);
                d_stairModeCB.setSelectedIndex(-1);
                d_rampModeCB.setSelectedIndex(-1);
                d_elevatorModeCB.setSelectedIndex(-1);
            }
            // Runs after all rows are set so visibility matches the final modes.
            updateVisible();
        }

        /**
         * Copies one category's stored info into its row: the mode, accept or reject, and the
         * category's objects.
         */
        private <T extends IMerlinObj> void initCompRestrictions(guiComboBox<String> modeCB,
                guiComboBox<String> compCB, SetChooser<T> chooser, OccProfile.CompRestrictions restrictions,
                OccProfile.CompRestrictions.CompRestrictionsInfo info, Class<T> clazz, Predicate<T> predicate) {
            // Maps the stored mode to the combo item with the same meaning; an unknown mode leaves
            // the combo as it was.
            switch (info.mode) {
                case ALL:
                    modeCB.setSelectedItem(ALL);
                    break;
                case NONE:
                    modeCB.setSelectedItem(NONE);
                    break;
                case FROM_LIST:
                    modeCB.setSelectedItem(FROM_LIST);
                    break;
                case FROM_BEHAVIOR:
                    modeCB.setSelectedItem(FROM_BEHAVIOR);
                    break;
                default:
                    break;
            }
            compCB.setSelectedItem(info.rejected ? REJECT : ACCEPT);

            // getObjs(clazz) returns the objects of that class from the shared list; for ramps the
            // predicate drops stairs that would otherwise match as corridors.
            chooser.setObjs(predicate != null
                    ? theUtil.filter(restrictions.getObjs(clazz), predicate)
                    : restrictions.getObjs(clazz));
        }

        /**
         * The accept or reject combo and the chooser of a row are visible only while its mode is
         * From List.
         */
        private void updateVisible() {
            boolean door = FROM_LIST.equals(d_doorModeCB.getSelectedItem());
            boolean room = FROM_LIST.equals(d_roomModeCB.getSelectedItem());
            boolean stair = FROM_LIST.equals(d_stairModeCB.getSelectedItem());
            boolean ramp = FROM_LIST.equals(d_rampModeCB.getSelectedItem());
            boolean elevator = FROM_LIST.equals(d_elevatorModeCB.getSelectedItem());

            d_doorCB.setVisible(door);
            d_doorChooser.setVisible(door);

            d_roomCB.setVisible(room);
            d_roomChooser.setVisible(room);

            d_stairCB.setVisible(stair);
            d_stairChooser.setVisible(stair);

            d_rampCB.setVisible(ramp);
            d_rampChooser.setVisible(ramp);

            d_elevatorCB.setVisible(elevator);
            d_elevatorChooser.setVisible(elevator);
        }

        /**
         * True only when every one of the five mode combos has a selection.
         */
        public boolean validateData() {
            return d_doorModeCB.getSelectedItem() != null && d_roomModeCB.getSelectedItem() != null
                    && d_stairModeCB.getSelectedItem() != null && d_rampModeCB.getSelectedItem() != null
                    && d_elevatorModeCB.getSelectedItem() != null;
        }

        /**
         * Builds a new restrictions object; each row adds its objects to the one shared object
         * list and returns its own mode and rejected flag.
         */
        public CompRestrictions commit() {
            CompRestrictions restrictions = new CompRestrictions();

            restrictions.doorInfo = commitRestrictions(d_doorModeCB, d_doorCB, d_doorChooser, restrictions);
            restrictions.roomInfo = commitRestrictions(d_roomModeCB, d_roomCB, d_roomChooser, restrictions);
            restrictions.stairInfo = commitRestrictions(d_stairModeCB, d_stairCB, d_stairChooser, restrictions);
            restrictions.rampInfo = commitRestrictions(d_rampModeCB, d_rampCB, d_rampChooser, restrictions);
            restrictions.elevatorInfo =
                    commitRestrictions(d_elevatorModeCB, d_elevatorCB, d_elevatorChooser, restrictions);

            return restrictions;
        }

        /**
         * Converts one row into info. Only From List adds the chosen objects to the shared list
         * and reads the accept or reject combo.
         */
        private static CompRestrictions.CompRestrictionsInfo commitRestrictions(guiComboBox<String> modeCB,
                guiComboBox<String> compCB, SetChooser<? extends IMerlinObj> chooser, CompRestrictions restrictions) {
            CompRestrictions.CompRestrictionsInfo info = new CompRestrictions.CompRestrictionsInfo();

            // All is stored with rejected set to true and None with rejected false, whatever the
            // accept or reject combo shows.
            if (modeCB.getSelectedItem().equals(ALL)) {
                info.mode = CompRestrictions.Mode.ALL;
                info.rejected = true;
            }
            else if (modeCB.getSelectedItem().equals(NONE)) {
                info.mode = CompRestrictions.Mode.NONE;
                info.rejected = false;
            }
            else if (modeCB.getSelectedItem().equals(FROM_LIST)) {
                info.mode = CompRestrictions.Mode.FROM_LIST;
                restrictions.addAll(chooser.getObjs());
                info.rejected = compCB.getSelectedItem().equals(REJECT);
            }
            else {
                // Any item other than the first three is taken as Based on Behavior.
                assert modeCB.getSelectedItem().equals(FROM_BEHAVIOR);
                info.mode = CompRestrictions.Mode.FROM_BEHAVIOR;
                info.rejected = false;
            }

            return info;
        }

        /**
         * Adds one labeled row per component kind to the host grid, in the order doors, rooms,
         * stairs, ramps, elevators.
         */
        public void addToLayout(GridBagHelper gbh) {
            // Each accept or reject combo and chooser pair sits in a 220 by 24 panel, so the row
            // keeps its width while they are hidden.
            Dimension d = new Dimension(220, 24);

            guiPanel doorPanel = new guiPanel();
            guiPanel roomPanel = new guiPanel();
            guiPanel stairPanel = new guiPanel();
            guiPanel rampPanel = new guiPanel();
            guiPanel elevatorPanel = new guiPanel();

            doorPanel.setPreferredSize(d);
            roomPanel.setPreferredSize(d);
            stairPanel.setPreferredSize(d);
            rampPanel.setPreferredSize(d);
            elevatorPanel.setPreferredSize(d);

            GridBagHelper doorHelper = new GridBagHelper(doorPanel);
            doorHelper.addRow(d_doorCB, d_doorChooser, new double[] { 1.0, 0.0 });

            GridBagHelper roomHelper = new GridBagHelper(roomPanel);
            roomHelper.addRow(d_roomCB, d_roomChooser, new double[] { 1.0, 0.0 });

            GridBagHelper stairHelper = new GridBagHelper(stairPanel);
            stairHelper.addRow(d_stairCB, d_stairChooser, new double[] { 1.0, 0.0 });

            GridBagHelper rampHelper = new GridBagHelper(rampPanel);
            rampHelper.addRow(d_rampCB, d_rampChooser, new double[] { 1.0, 0.0 });

            GridBagHelper elevatorHelper = new GridBagHelper(elevatorPanel);
            elevatorHelper.addRow(d_elevatorCB, d_elevatorChooser, new double[] { 1.0, 0.0 });

            gbh.addRow(Intl.intl("Use Doors:"), d_doorModeCB, doorPanel, new double[] { 1.0, 0.0 });
            gbh.addRow(Intl.intl("Use Rooms:"), d_roomModeCB, roomPanel, new double[] { 1.0, 0.0 });
            gbh.addRow(Intl.intl("Use Stairs:"), d_stairModeCB, stairPanel, new double[] { 1.0, 0.0 });
            gbh.addRow(Intl.intl("Use Ramps:"), d_rampModeCB, rampPanel, new double[] { 1.0, 0.0 });
            gbh.addRow(Intl.intl("Use Elevators:"), d_elevatorModeCB, elevatorPanel, new double[] { 1.0, 0.0 });
        }
    }

    /**
     * Third tab: cost factors for door choice and two advanced preferences, each edited as a
     * curve, with a reset to defaults.
     */
    private static class DoorChoicePanel extends guiPanel {
        private static final String TITLE = Intl.intl("Door Choice");

        private final IValEditor<ICurve> d_localTime;
        private final IValEditor<ICurve> d_queueTime;
        private final IValEditor<ICurve> d_tailTime;
        private final IValEditor<ICurve> d_elevatorWaitTime;
        private final IValEditor<ICurve> d_currDoorPref;
        private final IValEditor<ICurve> d_doubleDist;

        private final JButton d_resetBtn;

        public DoorChoicePanel() {
            d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
            d_resetBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Reset loads a default profile and then marks the tab modified, in that
                    // order.
                    if (!checkReset(DoorChoicePanel.this, TITLE)) {
                        return;
                    }

                    init(new OccProfile());
                    setModified(true);
                }
            });

            guiLabel localTimeLbl =
                    newLbl(Intl.intl("Current Room Travel Time:"),
                            Intl.intl("This value affects the cost of travelling to a door in the occupant's\n"
                                    + "current room.  Higher values increase a door's cost in this category."));
            // VerboseCurveEditor's first argument differs per field: 11 for the three cost
            // factors, 1 for elevator wait, 10 for door preference and 0 for the distance penalty.
            d_localTime = new VerboseCurveEditor(11, false);

            guiLabel queueTimeLbl =
                    newLbl(Intl.intl("Current Room Queue Time:"),
                            Intl.intl("This value affects the cost of waiting in a queue at a door in the\n"
                                    + "occupant's current room.  Higher values increase a door's cost in\n"
                                    + "this category."));
            d_queueTime = new VerboseCurveEditor(11, false);

            guiLabel tailTimeLbl =
                    newLbl(Intl.intl("Global Travel Time:"),
                            Intl.intl("This value affects the cost of travelling from a door in the occupant's\n"
                                    + "current room to an exit or the occupant's next goal. Higher values increase\n"
                                    + "a door's cost in this category."));
            d_tailTime = new VerboseCurveEditor(11, false);

            guiLabel elevatorWaitTimeLbl =
                    newLbl(Intl.intl("Elevator Wait Time:"),
                            Intl.intl("This value determines for how long occupants wait for an elevator even if there\n"
                                    + "is a faster alternative.\n"));
            d_elevatorWaitTime = new VerboseCurveEditor(1, false);

            guiLabel currDoorPrefLbl =
                    newLbl(Intl.intl("Current Door Preference:"),
                            Intl.intl("This value is used to help occupants stick to their currently chosen\n"
                                    + "doors, preventing excessive switching.  A value of 100 % will cause\n"
                                    + "occupants to never switch doors, and a value of 0 % will allow occupants\n"
                                    + "to freely change their selected doors."));
            d_currDoorPref = new VerboseCurveEditor(10, false);

            // The tooltip states that entering 0 turns the distance penalty off.
            guiLabel doubleDistLbl =
                    newLbl(Intl.intl("Current Room Distance Penalty:"),
                            Intl.intl("<b>NOTE: Enter <i>0</i> to turn off.</b>\n"
                                    + "This value is used as a simple way to model fatigue.  The further an occupant\n"
                                    + "travels in a room, the more the occupant prefers shorter distances over shorter\n"
                                    + "times."
                                    + "<br>"
                                    + "More precisely, every time the occupant travels this distance in the current\n"
                                    + "room, the overall travel time cost will have doubled."));
            d_doubleDist = new VerboseCurveEditor(0, false);

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addFilledRow(new TitleSeparator(Intl.intl("Cost Factors")));
            gbh.indent();
            gbh.addRow(localTimeLbl, d_localTime, 1.0, GridBagHelper.REMAINING);
            gbh.addRow(queueTimeLbl, d_queueTime, 1.0, GridBagHelper.REMAINING);
            gbh.addRow(tailTimeLbl, d_tailTime, 1.0, GridBagHelper.REMAINING);
            gbh.addRow(elevatorWaitTimeLbl, d_elevatorWaitTime, 1.0, GridBagHelper.REMAINING);

            gbh.unindent();
            gbh.addFilledRow(new TitleSeparator(Intl.intl("Advanced")));
            gbh.indent();
            gbh.addRow(currDoorPrefLbl, d_currDoorPref, 1.0, GridBagHelper.REMAINING);
            gbh.addRow(doubleDistLbl, d_doubleDist, 1.0, GridBagHelper.REMAINING);

            gbh.addRow(Box.createGlue(), new double[] { 0.0, 1.0 });
            gbh.unindent();
            gbh.addRow(d_resetBtn, GridBagHelper.REMAINING);
        }

        /**
         * Loads the six curve properties into their editors and clears the tab's modified flag.
         */
        public void init(OccProfile obj) {
            assert obj != null;

            d_localTime.setValue(obj.getProperty(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR));
            d_queueTime.setValue(obj.getProperty(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR));
            d_tailTime.setValue(obj.getProperty(OccProfile.PROP_TAIL_TIME_FACTOR));
            d_elevatorWaitTime.setValue(obj.getProperty(OccProfile.PROP_ELEVATOR_WAIT_TIME));
            d_currDoorPref.setValue(obj.getProperty(OccProfile.PROP_CURR_DOOR_PREF));
            d_doubleDist.setValue(obj.getProperty(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY));

            setModified(false);
        }

        /**
         * Writes the six curves back through setIfNotDefault and returns the same obj.
         */
        public OccProfile commit(OccProfile obj, boolean update) {
            assert obj != null;

            obj.setIfNotDefault(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, d_localTime.getValue());
            obj.setIfNotDefault(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, d_queueTime.getValue());
            obj.setIfNotDefault(OccProfile.PROP_TAIL_TIME_FACTOR, d_tailTime.getValue());
            obj.setIfNotDefault(OccProfile.PROP_ELEVATOR_WAIT_TIME, d_elevatorWaitTime.getValue());
            obj.setIfNotDefault(OccProfile.PROP_CURR_DOOR_PREF, d_currDoorPref.getValue());
            obj.setIfNotDefault(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, d_doubleDist.getValue());

            if (update) {
                setModified(false);
            }
            return obj;
        }
    }

    /**
     * Last tab: acceleration, persistence, collision response, slow factor and wall distance
     * curves, plus the spacing editor, with a reset to defaults.
     */
    private static class AdvancedPanel extends guiPanel {
        private static final String TITLE = Intl.intl("Advanced");

        private final IValEditor<ICurve> d_accelTime;
        private final IValEditor<ICurve> d_persist;
        private final IValEditor<ICurve> d_collResponseTime;
        private final IValEditor<ICurve> d_slowFactor;
        private final IValEditor<ICurve> d_boundaryLayer;
        private final ComfortDistanceEditor d_spacingPnl;
        private final JButton d_resetBtn;

        public AdvancedPanel() {
            d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
            d_resetBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Reset follows the same confirm, init, then setModified(true) order as the
                    // other tabs.
                    if (!checkReset(AdvancedPanel.this, TITLE)) {
                        return;
                    }

                    init(new OccProfile());
                    setModified(true);
                }
            });

            guiLabel accelTimeLbl =
                    newLbl(Intl.intl("Acceleration Time:"),
                            Intl.intl("The amount of time for an occupant to accelerate from standing to moving at maximum velocity."));
            d_accelTime = new VerboseCurveEditor(1, false);

            guiLabel persistLbl =
                    newLbl(Intl.intl("Persist Time:"),
                            Intl.intl("Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made."));
            d_persist = new VerboseCurveEditor(1, false);

            guiLabel collResponseLbl =
                    newLbl(Intl.intl("Collision Response Time:"),
                            Intl.intl("Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants."));
            d_collResponseTime = new VerboseCurveEditor(1, false);

            guiLabel slowFactorLbl =
                    newLbl(Intl.intl("Slow Factor:"),
                            Intl.intl("The fraction of an occupant's maximum speed that determines if the occupant is slow,\n"
                                    + "allowing the occupant to consider more travel directions."));
            d_slowFactor = new VerboseCurveEditor(11, false);

            guiLabel boundaryLayerLbl =
                    newLbl(Intl.intl("Wall Boundary Layer:"),
                            Intl.intl("The distance the occupant tries to maintain with walls."));
            d_boundaryLayer = new VerboseCurveEditor(0, false);

            guiLabel spacingLabel =
                    newLbl(Intl.intl("Comfort Distance:"),
                            Intl.intl("Controls the spacing of occupants when queueing or travelling with restricted speed."));

            // The spacing button receives this tab's Comm and touches it after each accepted
            // change.
            d_spacingPnl = new ComfortDistanceEditor(getComm());

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(accelTimeLbl, d_accelTime, 1.0, GridBagHelper.REMAINING);
            gbh.addRow(persistLbl, d_persist, 1.0, GridBagHelper.REMAINING);
            gbh.addRow(collResponseLbl, d_collResponseTime, 1.0, GridBagHelper.REMAINING);
            gbh.addRow(slowFactorLbl, d_slowFactor, 1.0, GridBagHelper.REMAINING);
            gbh.addRow(boundaryLayerLbl, d_boundaryLayer, 1.0, GridBagHelper.REMAINING);
            gbh.addRow(spacingLabel, d_spacingPnl, 1.0, GridBagHelper.REMAINING);

            gbh.addRow(Box.createGlue(), new double[] { 0.0, 1.0 });
            gbh.unindent();
            gbh.addRow(d_resetBtn, GridBagHelper.REMAINING);
        }

        /**
         * Loads the five curves and the spacing value, then clears the modified flag.
         */
        public void init(OccProfile obj) {
            assert obj != null;

            d_accelTime.setValue(obj.getProperty(OccProfile.PROP_ACCEL_TIME));
            d_collResponseTime.setValue(obj.getProperty(OccProfile.PROP_COLLISION_RESPONSE_TIME));
            d_persist.setValue(obj.getProperty(OccProfile.PROP_PERSIST_TIME));
            d_slowFactor.setValue(obj.getProperty(OccProfile.PROP_SLOW_FACTOR));
            d_boundaryLayer.setValue(obj.getProperty(OccProfile.PROP_BOUNDARY_LAYER));
            d_spacingPnl.setValue(obj.getProperty(OccProfile.PROP_SPACING));

            setModified(false);
        }

        /**
         * Writes the five curves and the spacing value back and returns the same obj.
         */
        public OccProfile commit(OccProfile obj, boolean update) {
            assert obj != null;

            obj.setIfNotDefault(OccProfile.PROP_ACCEL_TIME, d_accelTime.getValue());
            obj.setIfNotDefault(OccProfile.PROP_COLLISION_RESPONSE_TIME, d_collResponseTime.getValue());
            obj.setIfNotDefault(OccProfile.PROP_PERSIST_TIME, d_persist.getValue());
            obj.setIfNotDefault(OccProfile.PROP_SLOW_FACTOR, d_slowFactor.getValue());
            obj.setIfNotDefault(OccProfile.PROP_BOUNDARY_LAYER, d_boundaryLayer.getValue());
            obj.setIfNotDefault(OccProfile.PROP_SPACING, d_spacingPnl.getValue());
            if (update) {
                setModified(false);
            }
            return obj;
        }
    }

    /**
     * Tab with the single print-CSV option, stored as a boolean urn.
     */
    private static class OutputPanel extends guiPanel {
        private static final String TITLE = Intl.intl("Output");

        private final guiCheckBox d_extraOutput;

        public OutputPanel() {
            d_extraOutput = new guiCheckBox(Intl.intl("Print CSV Data"), false);

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(d_extraOutput, GridBagHelper.REMAINING);
            gbh.finalizeRows();
        }

        public void init(OccProfile obj) {
            assert obj != null;

            // Shows the dominant value of the stored urn.
            d_extraOutput.setSelected(UrnUtil.getDominant(obj.getProperty(OccProfile.PROP_PRINT_EXTRA_OUTPUT)));

            setModified(false);
        }

        public OccProfile commit(OccProfile obj, boolean update) {
            assert obj != null;

            // Stores the checkbox as a single-value urn.
            obj.setIfNotDefault(OccProfile.PROP_PRINT_EXTRA_OUTPUT, toUrn(d_extraOutput.isSelected()));

            if (update) {
                setModified(false);
            }
            return obj;
        }

        @Override
        public boolean validateData(boolean verbose, boolean editing) {
            if (!super.validateData(verbose, editing)) {
                return false;
            }

            if (d_extraOutput.isModified() && d_extraOutput.isSelected() && verbose) {
                String msg =
                        Intl.intl("WARNING: Enabling CSV output for many occupants may use significant computing\n"
                                + "resources and/or disk space during simulation. Are you sure you want to enable\n"
                                + "this feature?");
                int option =
                        JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(OutputPanel.this), msg,
                                Intl.intl("CSV Output"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                if (option != JOptionPane.YES_OPTION) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Wraps a single value in an urn; the tab panels use it for their boolean and priority values.
     */
    private static <T> IUrn<T> toUrn(T val) {
        return new Urn<>(val);
    }

    private static <T> void propChanged(OccProfile profile, INamedProp<T> prop, T val, Collection<INamedProp> changes) {
        if (!Objects.equals(val, profile.getProperty(prop))) {
            changes.add(prop);
        }
    }

    /**
     * Undo entry that restores a profile and then refreshes the agents recorded at commit time.
     */
    public static class Op extends RestoreOp {
        private Collection<EgressAgent> d_agentsUsing;

        public Op(OccProfile obj, Object restoreObj, boolean selected, Collection<EgressAgent> affectedAgents) {
            super(obj, restoreObj, selected);
            d_agentsUsing = affectedAgents;
        }

        /**
         * After the base restore, the recorded agents recompute their properties, and the returned
         * Op carries the same agents, so the inverse step refreshes them too.
         */
        @Override
        public RestoreOp perform(MerlinSelectionModel sel) {
            RestoreOp op = super.perform(sel);
            updateAgents(d_agentsUsing);
            return new Op((OccProfile) op.getObj(), op.getMomento(), op.getSelect(), d_agentsUsing);
        }
    }

    /**
     * Dialog content choosing one spacing rule: comfort distance, queue density or queue area,
     * each with its own curve.
     */
    private static class SpacingPnl extends guiPanel {
        private final IValEditor<ICurve> d_comfortDist;
        private final IValEditor<ICurve> d_queueDensity;
        private final IValEditor<ICurve> d_queueArea;

        private final guiRadioButton d_comfortDistRB;
        private final guiRadioButton d_queueDensityRB;
        private final guiRadioButton d_queueAreaRB;

        public SpacingPnl(int curveOption) {
            // Radio buttons get their tooltips through setTooltip, so the text is wrapped in HTML.
            BiFunction<String, String, guiRadioButton> radioFactory =
                    (label, tip) -> {
                        return setTooltip(new guiRadioButton(label), tip);
                    };

            // Builds a constant curve from a number and unit for the initial values below.
            BiFunction<Double, Unit<?>, ICurve> valFact =
                    (val, unit) -> {
                        return new ConstantCurve(new UnitDouble(val, unit));
                    };

            d_comfortDistRB =
                    radioFactory
                            .apply(
                                    Intl.intl("Comfort Distance:"),
                                    Intl.intl("The desired separation distance to maintain with other occupants."));
            d_comfortDist = new VerboseCurveEditor(0, false, curveOption);
            // Each editor starts with a constant value: 0.08 m here, 4.0 for density and 0.25 for
            // area in their units; load replaces only the value of the chosen rule.
            d_comfortDist.setValue(valFact.apply(0.08, SI.METER));
            // Each radio button is linked with LinkStatus to its curve editor.
            LinkStatus.link(d_comfortDistRB, d_comfortDist.getComponent());

            d_queueDensityRB =
                    radioFactory.apply(OccProfile.SpacingType.DENSITY.desc,
                            Intl.intl("An approximate occupant density to maintain."));
            d_queueDensity = new VerboseCurveEditor(3, false, curveOption);
            d_queueDensity.setValue(valFact.apply(4.0, SIUS.unit(3)));
            LinkStatus.link(d_queueDensityRB, d_queueDensity.getComponent());

            d_queueAreaRB =
                    radioFactory.apply(OccProfile.SpacingType.AREA.desc,
                            Intl.intl("An approximate amount of area to maintain around the occupant."));
            d_queueArea = new VerboseCurveEditor(2, false, curveOption);
            d_queueArea.setValue(valFact.apply(0.25, SIUS.unit(2)));
            LinkStatus.link(d_queueAreaRB, d_queueArea.getComponent());

            // Grouped so at most one rule is selected at a time.
            guiUtil.group(d_comfortDistRB, d_queueDensityRB, d_queueAreaRB);

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addIdentRow(d_comfortDistRB, d_comfortDist, 1.0, GridBagHelper.REMAINING);
            gbh.addIdentRow(d_queueDensityRB, d_queueDensity, 1.0, GridBagHelper.REMAINING);
            gbh.addIdentRow(d_queueAreaRB, d_queueArea, 1.0, GridBagHelper.REMAINING);
            gbh.finalizeRows();
        }

        /**
         * A null spacing clears all three buttons; otherwise only the stored rule's button and
         * curve are set, and the other curves keep their starting values.
         */
        public void load(OccProfile.Spacing obj) {
            if (obj == null) {
                d_queueAreaRB.setSelected(false);
                d_queueDensityRB.setSelected(false);
                d_comfortDistRB.setSelected(false);
            }
            else {
                switch (obj.type) {
                    case AREA:
                        d_queueAreaRB.setSelected(true);
                        d_queueArea.setValue(obj.val);
                        break;
                    case COMFORT_DIST:
                        d_comfortDistRB.setSelected(true);
                        d_comfortDist.setValue(obj.val);
                        break;
                    case DENSITY:
                        d_queueDensityRB.setSelected(true);
                        d_queueDensity.setValue(obj.val);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Checks comfort distance, then area, then density; with no button selected it returns
         * null.
         */
        public OccProfile.Spacing save() {
            OccProfile.SpacingType t;
            ICurve val;
            if (d_comfortDistRB.isSelected()) {
                t = OccProfile.SpacingType.COMFORT_DIST;
                val = d_comfortDist.getValue();
            }
            else if (d_queueAreaRB.isSelected()) {
                t = OccProfile.SpacingType.AREA;
                val = d_queueArea.getValue();
            }
            else if (d_queueDensityRB.isSelected()) {
                t = OccProfile.SpacingType.DENSITY;
                val = d_queueDensity.getValue();
            }
            else {
                return null;
            }

            return new OccProfile.Spacing(t, val);
        }
    }

    /**
     * Button showing a spacing summary that opens a modal SpacingPnl dialog on click.
     */
    public static class ComfortDistanceEditor extends HTMLBtn implements Modifiable, IValEditor<OccProfile.Spacing> {
        private final Comm d_comm;
        private OccProfile.Spacing d_spacing;
        private boolean d_modified;

        public ComfortDistanceEditor(Comm comm) {
            // The one-argument form uses every curve option.
            this(comm, VerboseCurveEditor.OPT_ALL);
        }

        public ComfortDistanceEditor(Comm comm, int curveOption) {
            super("");
            d_comm = comm;
            d_modified = false;

            addActionListener(evt -> {
                guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(ComfortDistanceEditor.this), Intl
                        .intl("Comfort Distance"), 9);

                // A fresh panel per click, so a canceled dialog leaves no state behind.
                SpacingPnl pnl = new SpacingPnl(curveOption);
                pnl.load(d_spacing);

                dlg.getDialogPane().add(pnl);
                // A doModal result of 1 is taken as acceptance.
                if (dlg.doModal() == 1) {
                    OccProfile.Spacing spacing = pnl.save();
                    if (!Objects.equals(spacing, d_spacing)) {
                        // setValue clears the modified flag, so setModified(true) comes after it,
                        // followed by the touch on Comm.
                        setValue(spacing);
                        setModified(true);
                        d_comm.touch(evt);
                    }
                }
            });
            update();
        }

        @Override
        public void add(GridBagHelper gridPanel) {
            gridPanel.add(this, 1.0);
        }

        @Override
        public JComponent getComponent() {
            return this;
        }

        @Override
        public boolean isModified() {
            return d_modified;
        }

        @Override
        public void setModified(boolean modified) {
            d_modified = modified;
        }

        @Override
        public Class<Spacing> getType() {
            return OccProfile.Spacing.class;
        }

        @Override
        public Spacing getValue() {
            return d_spacing;
        }

        @Override
        public void setValue(Spacing obj) {
            // An equal spacing returns early without updating the text or the modified flag.
            if (Objects.equals(obj, d_spacing)) {
                return;
            }
            d_spacing = obj;
            update();
            setModified(false);
        }

        private void update() {
            // A null spacing shows the escaped text so <mixed> appears literally on the HTML
            // button.
            setText(d_spacing != null ? format(d_spacing) : Intl.intl("&lt;mixed&gt;"));
        }

        /**
         * Comfort distance shows only its curve; the other rules show "desc=curve" using the
         * spacing type's description.
         */
        private static String format(Spacing s) {
            if (s.type == OccProfile.SpacingType.COMFORT_DIST) {
                return String.format("%s", guiCurveUtil.format(s.val));
            }
            else {
                return String.format("%s=%s", s.type.desc, guiCurveUtil.format(s.val));
            }
        }
    }

}
