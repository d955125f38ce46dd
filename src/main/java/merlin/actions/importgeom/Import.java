/*
 * Imports a geometry file into the current model or into a new one. run gathers the file filters
 * of every registered importer, asks for a file, picks the first importer that claims its
 * extension and reuses that importer's cached options for this extension. It then shows a wizard
 * whose first card asks where to import, followed by the importer's own cards. After that it calls
 * open and finally shows any warnings. open reads the file under a read lock, then inserts the
 * geometry, the new materials and any extra objects under a write lock within one undo step.
 * Importers are held in a static list that the static initializer fills.
 */
package merlin.actions.importgeom;

import static merlin.Intl.intl;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.CancelledException;
import merlin.actions.New;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;

import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.gui.wizard.WizardDlg;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/** Represents an action in which the user imports a model. */
public class Import extends AMerlinOp {

    /**
     * Event key sent through the model's events after a successful insertion in open.
     */
    public static final Object MODEL_IMPORTED = "Import.MODEL_IMPORTED";

    public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Import16.gif");

    public static final UIHook UI_HOOK = new UIHook(new Import(),
            intl("&Import...,-,Import File,Import File"),
            ICON);

    /**
     * Appends to the end of the list, so an importer registered later loses to earlier ones that
     * claim the same extension.
     */
    public static void registerImporter(final IImporter importer) {
        s_importers.add(importer);
    }

    @Override
    public void run(final MerlinApp app, final MerlinData md) {
        // build filter lists of all file types
        final List<String> allFilters = new ArrayList<>();
        // The combined list keeps registration order and passes every entry of each importer's
        // array to the open-file dialog.
        for (IImporter importer : s_importers) {
            allFilters.addAll(Arrays.asList(importer.getFileFilters()));
        }
        final File fileName = guiUtil.getOpenFile(app, md,
                MerlinPrefs.OPEN_DIR_PREF, allFilters.toArray(new String[allFilters.size()]));
        if (fileName == null) {
            return;
        }

        // find appropriate importer and file type
        final String ext = FilenameManager.getExtension(fileName.getAbsolutePath());
        // A file name without an extension cannot be matched to any importer, so the import stops
        // with a message.
        if (ext.isEmpty()) {
            final String msg = intl("Could not determine file type.");
            guiDialog.showInvalidEntryMessage(app.getActiveFrame(), msg);
            return;
        }

        IImporter importer = null;
        // Only the even entries of each filter array are compared with the extension, ignoring
        // case. For example, with filters {"abc", x, "def", y}, a file "m.DEF" matches at index 2,
        // while x and y are never compared.
        for (IImporter i : s_importers) {
            boolean found = false;
            final String[] filterList = i.getFileFilters();
            for (int j = 0; j < filterList.length; j += 2) {
                if (ext.equalsIgnoreCase(filterList[j])) {
                    found = true;
                    break;
                }
            }
            if (found) {
                importer = i;
                break;
            }
        }
        assert importer != null;
        if (importer == null) {
            return;
        }

        ImportOptions options = null;
        app.beginWaitCursor();
        try {
            // set default options
            options = s_cachedOptions.get(new Pair<IImporter, String>(importer, ext));
            if (options == null) {
                options = new ImportOptions(md);
                importer.initDefaultOptions(md, ext, options);
                s_cachedOptions.put(new Pair<>(importer, ext), options);
            }
            try {
                // Points the reused options at the new file; if the file cannot be read, the error
                // is shown and the finally block still cleans up.
                options.reset(fileName);
            } catch (IOException e) {
                showError(app, fileName.getAbsolutePath(), e);
                return;
            }
            // A fresh warning report replaces the cached one, so warnings from an earlier import
            // never reappear.
            options.set(CadImportUI.WARNINGS, new WarningReport(Warning.class,
                    Warning.getWarningInfoTypes(),
                    Warning.getWarningInfoDescriptions(),
                    0));
            AWizardCard card = importer.getCard(options);
            // WhereCard comes first in the wizard and hands off to the importer's card through
            // getNext; if the importer returns no card, WhereCard is the only one.
            card = new WhereCard(card, fileName);
            if (card != null) {
                final WizardDlg dlg = new WizardDlg(
                        app.getActiveFrame(), intl("Import"),
                        String.format(intl("Import %s"), fileName.getName()),
                        card);
                dlg.init(options);
                // Any dialog result other than 1 ends the import before open is called, and
                // cleanup still runs.
                if (dlg.doModal() != 1) {
                    return;
                }
            }

            open(app, md, fileName.getPath(), importer, options);

            final WarningReport warnings = options.get(CadImportUI.WARNINGS);
            if (!warnings.isEmpty()) {
                final WarningDlg dlg = new WarningDlg(
                        app.getActiveFrame(),
                        intl("Import Warning"),
                        intl("Problem importing model."),
                        options.get(CadImportUI.WARNINGS));
                dlg.doModal();
            }
        } finally {
            if (options != null) {
                options.cleanup();
            }
            importer.cleanup(options);
            app.endWaitCursor();
        }
    }

    /**
     * Returns false when the user declines to save a modified model or when an error occurs. It
     * returns true on success, on an empty result and on cancellation.
     */
    public static boolean open(final MerlinApp app, final MerlinData md,
            final String filename, final IImporter importer,
            final ImportOptions options) {
        app.beginWaitCursor();
        try {
            // The save prompt appears only when a new model will replace the current one.
            if (options.get(ImportOptions.NEW_MODEL) && !app.promptSaveIfModified()) {
                return false;
            }

            IImporter.Result result;
            // The read lock spans only the importer's read; the model is changed later, under the
            // write lock.
            md.beginRead();
            try {
                result = importer.read(app, filename, options);
            } finally {
                md.endRead();
            }
            // After pruning, nothing is inserted and no undo step is opened if neither geometry
            // nor extra objects remain.
            result.root.prune();
            if (result.root.isEmpty() && result.additionalObjs.isEmpty()) {
                return true;
            }

            // insert only those materials actually used in the model
            final Set allMaterials = new IdentityHashSet<>();
            ImportUtil.getUsedMaterials(result.root.getMembers(), allMaterials);
            final Set addedMaterials = new LinkedIdentityHashSet<>(
                    options.get(ImportOptions.MAT_CACHE).get().getAddedMaterials());
            // also only include materials that were actually added
            addedMaterials.retainAll(allMaterials);

            md.beginWrite();
            try {
                // Everything below, including replacing the model, falls in one undo step named
                // Import.
                Undo.begin(intl("Import"));
                if (options.get(ImportOptions.NEW_MODEL)) {
                    New.newModel(app, md);
                }

                if (!addedMaterials.isEmpty()) {
                    // Each undo entry is recorded before its insertion, so undoing deletes what
                    // was added.
                    Undo.insertUndoEntry_delete(md, md.materials, addedMaterials);
                    md.materials.addAll(addedMaterials);
                }
                if (!result.root.isEmpty()) {
                    Undo.insertUndoEntry_delete(md, md.sceneGeom, result.root);
                    md.sceneGeom.add(result.root);
                }
                final Collection<Object> toSel = new ArrayList<>();
                // Each pair names a parent composite and a new element to add to it. The cast
                // assumes the parent is a GeomComposite, and every added element becomes part of
                // the new selection.
                for (final Pair<Composite, Object> addl : result.additionalObjs) {
                    Undo.insertUndoEntry_delete(md, addl.v1, new Object[]{addl.v2});
                    final GeomComposite gc = (GeomComposite) addl.v1;
                    gc.add((ICompElement) addl.v2);
                    toSel.add(addl.v2);
                }
                if (!toSel.isEmpty()) {
                    md.selection.set(toSel);
                }
                // Listeners learn of the import first, then the views reset their cameras to the
                // new content.
                md.getEvents().changed(md, new Object[]{MODEL_IMPORTED});
                md.getEvents().changed(md, new Object[]{ModelView.EVT_RESET_CAMERAS});
            } finally {
                // closed on every path, so a failed import leaves no undo step open
                Undo.end(md);
                md.endWrite();
            }
        } catch (CancelledException e) {
            // give up
        } catch (final Exception e) {
            showError(app, filename, e);
            return false;
        } finally {
            app.endWaitCursor();
        }
        // Runs only on the success and cancellation paths, after all locks are released.
        System.gc();
        return true;
    }

    private static void showError(final MerlinApp app, final String filename,
            final Exception e) {
        final String title = intl("Import Error");
        final String msg = String.format(intl("Error importing %s."), filename);
        guiUtil.showError(app, title, msg, e);
    }

    /** Asks whether to import into a new model or the current model. */
    private static class WhereCard extends AWizardCard<IPropertySet> {

        /**
         * Builds the two choices and stores the importer's card as the next page; the selection
         * itself is set later by initFrom.
         */
        public WhereCard(final AWizardCard<IPropertySet> next, final File file) {
            super(intl("Import Location"));
            d_nextCard = next;

            d_newModel = new guiRadioButton(intl("Into a new model"));
            d_currModel = new guiRadioButton(intl("Into the current model"));
            // Only the constructor call is needed to bind the two buttons; the group object is not
            // stored.
            new guiButtonGroup(d_newModel, d_currModel);

            final GridBagHelper pane = new GridBagHelper(this, true);
            pane.addRow(intl("Where should the data be imported?"));
            pane.addIdentRow(d_newModel);
            pane.addIdentRow(d_currModel);
            pane.finalizeRows();
        }

        @Override
        public Dimension getPreferredSize() {
            // Reports the larger of its own size and the next card's size, so the wizard does not
            // resize when it moves between them.
            if (d_nextCard != null) {
                return getMaxDimension(
                        super.getPreferredSize(),
                        d_nextCard.getPreferredSize());
            } else {
                return super.getPreferredSize();
            }
        }

        @Override
        public boolean isActionEnabled(final IPropertySet data, final int action) {
            // Action 0 is always enabled. Action 1 is enabled only when a next card exists, and
            // action 4 only when none does, so at most one of those two is ever enabled.
            switch (action) {
                case 0:
                    return true;
                case 1:
                    return d_nextCard != null;
                case 4:
                    return (d_nextCard == null);
            }
            return false;
        }

        @Override
        public void initFrom(final IPropertySet model) {
            // Reflects the cached NEW_MODEL choice, so the previous import's answer is
            // preselected.
            if (model.get(ImportOptions.NEW_MODEL)) {
                d_newModel.setSelected(true);
            } else {
                d_currModel.setSelected(true);
            }
        }

        @Override
        public void saveTo(final IPropertySet model) {
            model.set(ImportOptions.NEW_MODEL, d_newModel.isSelected());
        }

        public void cancel() {
        }

        /**
         * The wizard follows this link to the importer's card; it is null when the importer
         * supplied none.
         */
        public AWizardCard<?> getNext() {
            return d_nextCard;
        }

        private final AWizardCard<IPropertySet> d_nextCard;
        private final guiRadioButton d_newModel;
        private final guiRadioButton d_currModel;
    }

    /**
     * Its order decides both the filter order in the file dialog and which importer wins a shared
     * extension.
     */
    private static final List<IImporter> s_importers = new ArrayList<>();
    /**
     * The key holds the extension exactly as spelled in the file name, so "m.ABC" and "m.abc" get
     * separate cached options even though importer matching ignores case.
     */
    private static final Map<Pair<IImporter, String>, ImportOptions> s_cachedOptions = new HashMap<>();

    static {
        // The order here sets matching priority, so this importer is tried first for any extension
        // it claims.
        registerImporter(new ImportPSM());
        registerImporter(new ImportCAD());

        // disabled unless the csvimport_enable system property is set
        if (System.getProperty("csvimport_enable") != null) {
            registerImporter(new ImportCSV());
        }
    }
}
