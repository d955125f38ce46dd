/*
 * Builds a two-tab preferences dialog with general and rendering settings, fills its controls from
 * stored preferences and writes them back. The constructor creates every control, lays them out
 * with GridBagHelper and records each tab's index in d_tabMap, so setTab can select a tab by enum.
 * Call init before the dialog is used: it loads the general values, then the rendering values
 * without forcing, then clears the modified state. commit writes the controls back through
 * MerlinApp.setPref; turning on navigation geometry optimization can also offer to optimize all
 * rooms at once, as one undoable step.
 */
package merlin.gui;

import java.awt.Component;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;

// =========================================================================================================== //
//                                                                                                       DEFINES //
// =========================================================================================================== //

@SuppressWarnings("serial")
public class EditPreferencesDlg
extends guiDialog
    {
    /**
     * Identifies the dialog's tabs; each constant is also the key into d_tabMap.
     */
    public enum Tabs
        {
        GENERAL( Intl.intl("General")),
        RENDERING( Intl.intl("Rendering"));

        /**
         * Localized tab title, translated once when the enum constants are created and used as the
         * tab label.
         */
        public final String desc;

        Tabs( String desc)
            { this.desc = desc; }
        }

// =========================================================================================================== //
//                                                                                             INSTANCE VARIABLES //
// =========================================================================================================== //

    private guiCheckBox d_anoCk;
    private guiCheckBox d_useVertBuffs;
    /**
     * Shows the maximum graphics buffer size in kilobytes, while the stored preference is in
     * bytes; loadRenderPrefs divides by 1024 and commit multiplies by 1024.
     */
    private ValueField<Integer> d_maxVBSizeFld;
    private final guiCheckBox d_autosaveCB;
    /**
     * Autosave interval in minutes, validated to be above zero and linked to d_autosaveCB in the
     * constructor.
     */
    private final ValueField<UnitDouble> d_autosaveIntervalFld;
    private final guiCheckBox d_backupCB;
    private final ValueField<Double> d_displayEdgeError;
    private final ValueField<Double> d_displayFaceError;
    /**
     * The true item means hardware animation and false means software; commit stores the selection
     * in the GLSL140 skinning preference.
     */
    private final guiComboBox<Boolean> d_occAnim;
    /**
     * The true item selects hardware shaders and false selects the compatibility renderer; the
     * selection is stored in SCENE_SHADERS.
     */
    private final guiComboBox<Boolean> d_sceneRender;
    private final JTabbedPane d_tabs;
    /**
     * Filled in the order tabs are added, so GENERAL maps to 0 and RENDERING to 1.
     */
    private final Map<Tabs,Integer> d_tabMap = new HashMap<>();
    private final guiCheckBox d_meshOptimization;

// =========================================================================================================== //
//                                                                                       CREATOR/DESTRUCTOR(S) //
// =========================================================================================================== //

    public EditPreferencesDlg( JFrame owner, Supplier<IRenderSurface.OpenGLInfo> glInfoSupplier,
        Supplier<IPropertySet> prefsSupplier, Supplier<IPropertySet> defaultPrefsSupplier)
        {
        super( owner, Intl.intl("Preferences"), 9);
        d_anoCk = new guiCheckBox( Intl.intl("Include Group Names in Output"));
        d_useVertBuffs = new guiCheckBox( Intl.intl("Use Vertex Buffers"));
        d_maxVBSizeFld = ValueFields.intFld();
        d_occAnim = guiUtil.newCombo( true, Intl.intl("Animate in Hardware"), false, Intl.intl("Animate in Software"));
        d_sceneRender = guiUtil.newCombo( true, Intl.intl("Use Hardware Shaders"), false, Intl.intl("Use Compatibility Renderer"));
        guiLabel sceneGeometryLabel = new guiLabel( Intl.intl("Scene Geometry:"));
        sceneGeometryLabel.setToolTipText( "<html>" +
            Intl.intl("Determines how scene geometry is rendered." +
            "<br><b>Use Hardware Shaders</b>: Improves shading quality and may improve rendering performance with some GPUs." +
            "<br><b>Use Compatibility Renderer</b>: For use on older GPUs."));
        d_autosaveCB = new guiCheckBox( Intl.intl("Autosave:"));
        // Starts at 10 minutes; init replaces this with the stored interval.
        d_autosaveIntervalFld = ValueFields.udFld( 10.0, DoubleVR.above( 0.0, false), NonSI.MINUTE);
        // Ties the interval field to the autosave checkbox.
        LinkStatus.link( d_autosaveCB, new Component[]{ d_autosaveIntervalFld});
        d_backupCB = new guiCheckBox( Intl.intl("Create Backup on Open"));
        d_displayEdgeError = ValueFields.doubleFld( DoubleVR.above( 0.0, false));
        d_displayFaceError = ValueFields.doubleFld( DoubleVR.above( 0.0, false));
        guiLabel curveErrorLabel = new guiLabel( Intl.intl("Curve error:"));
        curveErrorLabel.setToolTipText( Intl.intl("Sets the amount of error when displaying curved CAD lines."));
        guiLabel faceErrorLabel = new guiLabel( Intl.intl("Face error:"));
        faceErrorLabel.setToolTipText( Intl.intl("Sets the amount of error when displaying curved CAD faces."));
        d_meshOptimization = new guiCheckBox( Intl.intl("Optimize Navigation Geometry"));

        d_tabs = new JTabbedPane();

        //At the point of this lambda the field variables defined above are already initalized and
        //work correctly when captured by the lambda.
        BiConsumer<Tabs,guiPanel> tabAdder = (tab,tabPanel) ->
            {
            // Read before addTab, so it equals the index the new tab receives: the first tab gets
            // 0, the second gets 1.
            int tabCount = d_tabs.getTabCount();
            d_tabs.addTab( tab.desc, tabPanel);
            d_tabMap.put( tab, tabCount);
            };

//General Tab
            {
            guiPanel panel = new guiPanel();
            GridBagHelper gbh = new GridBagHelper( panel, true);
            gbh.addFilledRow( new TitleSeparator( Intl.intl("File Backup")));
            gbh.indent();
                gbh.addRow( d_autosaveCB, d_autosaveIntervalFld, 0);
                gbh.addRow( d_backupCB, 0);
            gbh.unindent();
            gbh.addFilledRow( new TitleSeparator( Intl.intl("Results")));
            gbh.indent();
                gbh.addRow( d_anoCk, 0);
            gbh.unindent();
            gbh.addFilledRow( new TitleSeparator( Intl.intl("Display")));
            gbh.indent();
                gbh.addRow( curveErrorLabel, d_displayEdgeError, 0);
                gbh.addRow( faceErrorLabel, d_displayFaceError, 0);
            gbh.unindent();
            gbh.addFilledRow( new TitleSeparator( Intl.intl("Navigation Geometry")));
            gbh.indent();
                gbh.addRow( d_meshOptimization, 0);
            gbh.finalizeRows();
            tabAdder.accept( Tabs.GENERAL, panel);
            }

//Rendering Tab
            {
            guiPanel panel = new guiPanel();
            GridBagHelper gbh = new GridBagHelper( panel, true);
            gbh.addTitle( Intl.intl("GPU Information"));
            gbh.indent();
            gbh.addFilledRow( new GPUInfoPnl( glInfoSupplier, true));
            gbh.unindent();
            gbh.addSeparator();
            // The buttons hand a property set to loadRenderPrefs with force set to true, unlike
            // init, which passes false; only the rendering controls on this tab are reloaded.
            guiPanel renderPrefsBtns = thunderheadeng.gui.guiUtil.getRenderPrefsBtns( prefsSupplier, defaultPrefsSupplier, set -> loadRenderPrefs( set, true));
            gbh.addRow( renderPrefsBtns, 1., 0, GridBagHelper.Anchor.CENTER);
            gbh.addRow( sceneGeometryLabel, d_sceneRender, 1.);
            gbh.addRow( Intl.intl("Occupant Animation:"), d_occAnim, 1.);
            gbh.addRow( d_useVertBuffs, 0);
            gbh.addRow( Intl.intl("Max. Grahics Buffer Size (KB):"), d_maxVBSizeFld);
            gbh.finalizeRows();
            tabAdder.accept( Tabs.RENDERING, panel);
            }

        // Both tabs must be added before the pane goes into the dialog, so d_tabMap is complete
        // before setTab can run.
        getDialogPane().add( d_tabs);
        }

// =========================================================================================================== //
//                                                                                              PUBLIC METHOD(S) //
// =========================================================================================================== //

    public void setTab( Tabs tab)
        {
        // Both enum values are added in the constructor, so the map lookup finds an index for
        // either tab.
        d_tabs.setSelectedIndex( d_tabMap.get( tab));
        }

    public void init( MerlinApp app)
        {
        // General values come from the MerlinPrefs statics, while rendering values are read from
        // the MerlinPrefs instance as a property set.
        loadPrefs( app);
        loadRenderPrefs( MerlinPrefs.instance(), false);
        // Runs after both loads, so the values just read from preferences start out unmodified and
        // later changes come from the user.
        setModified( false);
        }

// =========================================================================================================== //
//                                                                              PRIVATE METHOD(S) - LOAD/STORE //
// =========================================================================================================== //

    private void loadPrefs( MerlinApp app)
        {
        // Each general control takes its stored value directly; none of these reads is gated by a
        // force flag.
        d_anoCk.setSelected( MerlinPrefs.getBoolean( MerlinPrefs.KEY_ANNOTATE));
        d_autosaveCB.setSelected( MerlinPrefs.getBoolean( MerlinPrefs.BACKUP_AUTOSAVE));
        // Read in minutes to match the field's unit, the same unit commit converts back to.
        d_autosaveIntervalFld.setValue( MerlinPrefs.getUnitDouble( MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, NonSI.MINUTE));
        d_backupCB.setSelected( MerlinPrefs.getBoolean( MerlinPrefs.BACKUP_BACKUPONOPEN));
        d_displayEdgeError.setValue( MerlinPrefs.getDouble( MerlinPrefs.DISPLAY_EDGE_ERROR));
        d_displayFaceError.setValue( MerlinPrefs.getDouble( MerlinPrefs.DISPLAY_FACE_ERROR));
        d_meshOptimization.setSelected( MerlinPrefs.get( MerlinPrefs.MESH_OPTIMIZATION));
        }

    /**
     * force is false from init and true from the rendering tab's buttons; guiUtil decides from it
     * and the key whether each control is overwritten. The buffer size is stored in bytes, so
     * 4194304 shows as 4096 KB, and integer division drops any remainder, so 1500 bytes shows as
     * 1.
     */
    private void loadRenderPrefs( IPropertySet prefs, boolean force)
        {
        guiUtil.loadPref( prefs, force, d_useVertBuffs, MerlinPrefs.KEY_USEVERTEXBUFFERS);
        guiUtil.loadPref( prefs, force, d_occAnim, MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140);
        guiUtil.loadPref( prefs, force, d_sceneRender, MerlinPrefs.SCENE_SHADERS);
        if( guiUtil.canLoadPref( prefs, force, MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE))
            d_maxVBSizeFld.setValue( (int)(prefs.get( MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE) / 1024L));
        }

    /**
     * Routes every write in commit through MerlinApp.setPref with the key's type checked against
     * the value.
     */
    private static <T> void set( TypedProp<T> key, T value)
        { MerlinApp.setPref( key, value); }

    public void commit( MerlinApp app)
        {
        set( MerlinPrefs.KEY_ANNOTATE, d_anoCk.isSelected());
        set( MerlinPrefs.KEY_USEVERTEXBUFFERS, d_useVertBuffs.isSelected());
        set( MerlinPrefs.SCENE_SHADERS, d_sceneRender.getSelectedItem());
        // Only when the user changed the animation combo are both skinning preferences written:
        // the VP10 flag is cleared and the GLSL140 flag takes the selection; an untouched combo
        // leaves both as stored.
        if( d_occAnim.isModified())
            {
            set( MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
            set( MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, d_occAnim.getSelectedItem());
            }
        // Converts kilobytes back to bytes; the 1024L operand makes this a long multiplication, so
        // 4096 becomes 4194304 without int overflow on large entries.
        if( d_maxVBSizeFld.isModified())
            set( MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, d_maxVBSizeFld.getValue().intValue() * 1024L);
        set( MerlinPrefs.DISPLAY_EDGE_ERROR, d_displayEdgeError.getValue());
        set( MerlinPrefs.DISPLAY_FACE_ERROR, d_displayFaceError.getValue());
        set( MerlinPrefs.BACKUP_AUTOSAVE, d_autosaveCB.isSelected());
        set( MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, d_autosaveIntervalFld.getValue().get( NonSI.MINUTE));
        set( MerlinPrefs.BACKUP_BACKUPONOPEN, d_backupCB.isSelected());
        // Compared with the stored value so the optimization prompt appears only when the option
        // changes; switching it off just stores false.
        if( d_meshOptimization.isSelected() != MerlinPrefs.get( MerlinPrefs.MESH_OPTIMIZATION))
            {
            set( MerlinPrefs.MESH_OPTIMIZATION, d_meshOptimization.isSelected());
            if( d_meshOptimization.isSelected())
                optimizeMesh();
            }
        }

    /**
     * Asks the user first; on Yes it gathers every EgressRoom from all floors and cleans them up
     * inside one undo step.
     */
    private void optimizeMesh()
        {
        if( JOptionPane.showConfirmDialog( this,
                Intl.intl("Would you like to optimize all navigation geometry now?"),
                Intl.intl("Optimize navigation geometry?"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
            MerlinData data = MerlinApp.getApp().getData();
            data.beginRead();
            // The room list is gathered under the read lock, which is released before the undo
            // step and the write lock begin.
            Collection<EgressRoom> rooms = data.floors.flatten( EgressRoom.class);
            data.endRead();
            Undo.begin( Intl.intl("Optimize Geometry"));
            // The rooms are handed to the undo entry before cleanup changes them, so undoing can
            // restore their prior state.
            Undo.insertUndoEntry_restore( data, rooms);
            data.beginWrite();
            EgressRoom.cleanup( data, rooms);
            // The undo step is closed while the write lock is still held, then the lock is
            // released.
            Undo.end( data);
            data.endWrite();
            }
        }
    }
