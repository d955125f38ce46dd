/*
 * Shows and edits the settings for generating a walkable model from imported geometry:
 * walking-surface limits, gap closing, small-room removal, and door and stair generation. The
 * constructor builds each control, gives numeric fields an above-zero filter in a fixed unit, lays
 * them out in two titled sections and ties each optional value to the checkbox that switches it
 * on. Both load and save go through processProps, which pairs every control with its property key
 * in one table. As a result, copying to and from an IPropertySet always covers the same set of
 * controls.
 */
package merlin.actions.floorextract;

import static merlin.Intl.intl;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.swing.JButton;

import merlin.data.ImportType;
import merlin.gui.MerlinValueFields;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.ComponentGroup2;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * The dialog holds no settings of its own between calls; the controls are the only state, filled
 * by load and read back by save.
 */
public class GenerateModelPropsDlg extends guiDialog {

    /**
     * Each field below is written and read only through processProps, under the
     * GenerateModelFromBIM key paired with it there.
     */
    private final guiCheckBox d_nameFromImportedGeom;
    /**
     * Slope is an angle, so its filter is expressed in radians rather than metres.
     */
    private final ValueField<UnitDouble> d_maxSlope;
    private final ValueField<UnitDouble> d_maxHeadHeight;
    private final ValueField<UnitDouble> d_maxStairRiser;
    private final ValueField<UnitDouble> d_maxStairTreadGap;
    private final guiCheckBox d_closeGaps;
    /**
     * Only meaningful while d_closeGaps is selected; the two are linked at the end of the
     * constructor.
     */
    private final ValueField<UnitDouble> d_gapTolerance;
    private final guiCheckBox d_delSmallRooms;
    /**
     * Filtered in square metres, unlike the length fields, because it bounds a room's area.
     */
    private final ValueField<UnitDouble> d_minRoomArea;
    private final guiCheckBox d_delRoomsInSolids;
    private final guiCheckBox d_topsOfSolids;
    private final guiCheckBox d_extractDoors;
    private final guiCheckBox d_extractStairs;
    /**
     * Stored under MIN_COMP_WIDTH, not a stair-specific key, although it is laid out in the stair
     * group.
     */
    private final ValueField<UnitDouble> d_minStairWidth;

    public GenerateModelPropsDlg(final Window parent) {
        super(parent, intl("Generate Settings"), 9);

        // Builds a label with a tooltip; used both for named labels and inline in the stair rows.
        final BiFunction<String, String, guiLabel> labelFun
                = (text, toolTip) -> {
                    final guiLabel label = new guiLabel(text);
                    label.setToolTipText(toolTip);
                    return label;
                };

        d_nameFromImportedGeom = new guiCheckBox(intl("Use imported names"));
        d_nameFromImportedGeom.setToolTipText(intl("Sets the names of resulting objects to the names of the imported objects from which they derived."));

        final guiLabel maxSlopeLabel = labelFun.apply(intl("Max slope:"),
                intl("Maximum traversable slope of 3D geometry."));
        d_maxSlope = MerlinValueFields.udFld(7);
        d_maxSlope.setFilter(UnitDoubleVR.above(0.0, SI.RADIAN, true));

        final guiLabel maxHeadHeightLabel = labelFun.apply(intl("Max head height:"),
                intl("Height at which to cut obstructions from the floor."));
        d_maxHeadHeight = MerlinValueFields.udFld(0);
        d_maxHeadHeight.setFilter(UnitDoubleVR.above(0.0, SI.METER, false));

        d_maxStairRiser = MerlinValueFields.udFld(0);
        d_maxStairRiser.setFilter(UnitDoubleVR.above(0.0, SI.METER, false));

        d_maxStairTreadGap = MerlinValueFields.udFld(0);
        d_maxStairTreadGap.setFilter(UnitDoubleVR.above(0.0, SI.METER, true));

        d_delRoomsInSolids = new guiCheckBox(intl("Exclude rooms in solids"));
        d_delRoomsInSolids.setToolTipText(intl("Whether to exclude rooms from the result that appear to be inside solid objects, such as walls."));

        d_topsOfSolids = new guiCheckBox(intl("Generate from tops of solids"));
        d_topsOfSolids.setToolTipText(intl("For solid floor objects, only try to generate rooms from the top faces of the objects."));

        d_closeGaps = new guiCheckBox(intl("Close gaps smaller than:"));
        d_closeGaps.setToolTipText(intl("Whether to close gaps between room boundaries that are smaller than the specified value (e.g. area behind a desk)."));

        d_gapTolerance = MerlinValueFields.udFld(0);
        d_gapTolerance.setFilter(UnitDoubleVR.above(0.0, SI.METER, true));

        d_delSmallRooms = new guiCheckBox(intl("Exclude rooms with area less than:"));
        d_delSmallRooms.setToolTipText(intl("Whether to exclude rooms with area less than the specified value."));

        d_minRoomArea = MerlinValueFields.udFld(4);
        // SI.METER.pow(2) makes the lower bound an area, so a value entered as a length would not
        // match this field's unit.
        d_minRoomArea.setFilter(UnitDoubleVR.above(0.0, SI.METER.pow(2), true));

        d_extractStairs = new guiCheckBox(intl("Generate stairs"));
        d_extractStairs.setToolTipText(
                String.format("<html>" + intl("Whether to generate Pathfinder stairs from imported objects with <b>Import Type</b>, %s."),
                        ImportType.STAIR.name));

        d_extractDoors = new guiCheckBox(intl("Generate doors"));
        d_extractDoors.setToolTipText("<html>"
                + String.format(
                        intl("Whether to generate Pathfinder doors from imported objects with <b>Import Type</b>, %s."),
                        ImportType.DOOR.name));

        d_minStairWidth = MerlinValueFields.udFld(0);
        d_minStairWidth.setFilter(UnitDoubleVR.above(0.0, SI.METER, false));

        final JButton defsButton = new JButton(intl("Load Defaults"));

        // Rows appear in the order added, so the grid's top-to-bottom layout follows the sequence
        // of addRow calls below.
        final GridBagHelper gbh = new GridBagHelper(getDialogPane());

        gbh.addTitle(intl("Walking Surface"));
        gbh.indent();
        gbh.addRow(maxSlopeLabel, d_maxSlope, GridBagHelper.REMAINING);
        gbh.addRow(maxHeadHeightLabel, d_maxHeadHeight, GridBagHelper.REMAINING);
        gbh.addRow(d_topsOfSolids, GridBagHelper.REMAINING);
        gbh.addRow(d_delRoomsInSolids, GridBagHelper.REMAINING);
        gbh.addRow(d_closeGaps, d_gapTolerance, GridBagHelper.REMAINING);
        gbh.addRow(d_delSmallRooms, d_minRoomArea, GridBagHelper.REMAINING);
        gbh.unindent();

        gbh.addTitle(intl("Components"));
        gbh.indent();
        gbh.addRow(d_nameFromImportedGeom, GridBagHelper.REMAINING);
        gbh.addRow(d_extractDoors, GridBagHelper.REMAINING);
        gbh.addRow(d_extractStairs, GridBagHelper.REMAINING);
        gbh.indent();

        // The three stair rows are collected into one group so that a single link at the end
        // enables or disables them together with d_extractStairs.
        gbh.beginGroup("stair");
        gbh.addRow(labelFun.apply(intl("Max vertical step distance:"),
                intl("The maximum distance between one step and the next above or below.")),
                d_maxStairRiser);
        gbh.addRow(labelFun.apply(intl("Max horizontal step distance:"),
                intl("The maximum horizontal distance between the end of one step and the beginning of another.")),
                d_maxStairTreadGap);
        gbh.addRow(labelFun.apply(intl("Min stair width:"),
                intl("The minimum width of resulting stairs.")),
                d_minStairWidth);
        final ComponentGroup2 stairGroup = gbh.endGroup();

        gbh.finalizeRows();

        // Loads from a new, empty PropertySet, so each control takes whatever that set reports for
        // a property it was never given.
        defsButton.addActionListener((ActionEvent e) -> {
            load(new PropertySet());
        });

        final JButton genButton = getButton(1);
        genButton.setText(intl("Generate"));
        // Clearing and then re-fixing the size lets the button fit the new "Generate" text once
        // and then keeps it from changing.
        genButton.setPreferredSize(null); // reset to auto-size
        genButton.setPreferredSize(genButton.getPreferredSize()); // ensure actual size doesn't change
        // The dialog's buttons are replaced with exactly these three, with Load Defaults first.
        setButtons(defsButton, genButton, getButton(8));

        // Each checkbox is tied to the field or group it governs, so turning an option off also
        // affects its dependent values.
        guiUtil.link(d_closeGaps, d_gapTolerance);
        guiUtil.link(d_delSmallRooms, d_minRoomArea);
        guiUtil.link(d_extractStairs, stairGroup);
    }

    /**
     * Copies every property from props into its paired control; properties absent from
     * processProps are ignored.
     */
    public void load(final IPropertySet props) {
        processProps(
                (prop, box) -> {
                    box.setSelected(props.get(prop));
                },
                (prop, field) -> {
                    field.setValue(props.get(prop));
                }
        );
    }

    /**
     * Writes every control's current value into the caller's set, overwriting those keys; the
     * dialog keeps no copy.
     */
    public void save(IPropertySet props) {
        processProps(
                (prop, box) -> {
                    props.set(prop, box.isSelected());
                },
                (prop, field) -> {
                    props.set(prop, field.getValue());
                }
        );
    }

    // pairs each dialog control with its generation property
    private void processProps(BiConsumer<IPropertySet.Prop<Boolean>, guiCheckBox> boolConsumer,
            BiConsumer<IPropertySet.Prop<UnitDouble>, ValueField<UnitDouble>> unitDoubleConsumer) {

        // Adding a control means adding one line here, since load and save both run through this
        // table; a control missing here is neither loaded nor saved.
        boolConsumer.accept(GenerateModelFromBIM.NAME_FROM_IMPORTED_GEOM, d_nameFromImportedGeom);
        unitDoubleConsumer.accept(GenerateModelFromBIM.MAX_SLOPE, d_maxSlope);
        unitDoubleConsumer.accept(GenerateModelFromBIM.HEAD_HEIGHT, d_maxHeadHeight);

        boolConsumer.accept(GenerateModelFromBIM.EXTRACT_ONLY_TOPS_OF_SOLIDS, d_topsOfSolids);
        boolConsumer.accept(GenerateModelFromBIM.DEL_ROOMS_IN_SOLIDS, d_delRoomsInSolids);
        boolConsumer.accept(GenerateModelFromBIM.CLOSE_GAPS, d_closeGaps);
        unitDoubleConsumer.accept(GenerateModelFromBIM.CLOSE_GAP_TOLERANCE, d_gapTolerance);
        boolConsumer.accept(GenerateModelFromBIM.DEL_SMALL_ROOMS, d_delSmallRooms);
        unitDoubleConsumer.accept(GenerateModelFromBIM.MIN_ROOM_AREA, d_minRoomArea);

        boolConsumer.accept(GenerateModelFromBIM.EXTRACT_DOORS, d_extractDoors);
        boolConsumer.accept(GenerateModelFromBIM.EXTRACT_STAIRS, d_extractStairs);

        unitDoubleConsumer.accept(GenerateModelFromBIM.MAX_STAIR_RISER, d_maxStairRiser);
        unitDoubleConsumer.accept(GenerateModelFromBIM.MAX_STAIR_TREAD_GAP, d_maxStairTreadGap);
        unitDoubleConsumer.accept(GenerateModelFromBIM.MIN_COMP_WIDTH, d_minStairWidth);
    }
}
