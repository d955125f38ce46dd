/*
 * Lays out an update-check dialog. init builds the version panel from the license manager, a fixed
 * version string and a JSON version source read from a fixed address, places it right of a splash
 * image, and moves the base class's check-on-start checkbox into a new bottom row beside the
 * buttons.
 */
package merlin.gui;

import common.PathfinderLM;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.Box;

import merlin.Intl;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.VersionUtil;

public class CheckForUpdatesDlg extends VersionUtil.ACheckForUpdatesDlg {

    public CheckForUpdatesDlg(final Window owner, final boolean startChecked) {

        super(owner, Intl.intl("Check For Updates"), startChecked);
    }

    @Override
    protected void init(final boolean startChecked) {

        // d_updates and d_checkOnStartCB are base-class fields; the checkbox starts in the state
        // the caller passed.
        d_updates = VersionUtil.buildPanel(PathfinderLM.getInstance(), "2019.1.0508", new VersionUtil.URLVersionSource("http://www.vendor-updates.example/version.json", "Pathfinder"));
        d_checkOnStartCB.setSelected(startChecked);

        final guiPanel pnl = getDialogPane();
        pnl.setLayout(new GridBagLayout());
        GridBagUtil.add(pnl, new guiLabel(guiUtil.loadMerlinIcon("pathfinderSplash2.png")), 0, 0, 1, 1, 0, 0, 0, 18,
                GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.NORTHWEST);
        GridBagUtil.add(pnl, d_updates, 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.NORTHWEST);
        GridBagUtil.addGlue(pnl);

        // Adjust buttons.
        super.getContentPane().remove(super.getButtonPanel());
        // The base button panel, detached just above, is re-added in column 2 of a new south row;
        // glue of weight 1.0 pushes it right and keeps the checkbox at the left.
        final guiPanel pnlButtons = new guiPanel(new GridBagLayout());
        GridBagUtil.add(pnlButtons, d_checkOnStartCB, 0, 0, 1, 1, 6, 12, 0, 12, GridBagConstraints.NONE, 0.0, 0.0);
        GridBagUtil.add(pnlButtons, Box.createGlue(), 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
        GridBagUtil.add(pnlButtons, getButtonPanel(), 2, 0, 1, 1, 0, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0);
        super.getContentPane().add(pnlButtons, BorderLayout.SOUTH);

        // pack sizes the dialog to fit the rebuilt layout.
        pack();
    }
}
