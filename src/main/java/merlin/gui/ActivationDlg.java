/*
 * Specializes the shared activation dialog with this application's name, icon, preferences,
 * license preference keys and a fixed accent color.
 */
package merlin.gui;

import common.PathfinderLM;

import java.awt.Color;

import javax.swing.JFrame;

import merlin.MerlinApp;
import merlin.MerlinPrefs;

public class ActivationDlg extends thunderheadeng.license3.ActivationDlg {

    public ActivationDlg(final JFrame owner, final PathfinderLM lm) {

        // The two preference keys name where the license directory and license server settings
        // live.
        super(owner, lm, "Pathfinder", guiUtil.loadMerlinIcon("pathfinder_40x40.png"), MerlinApp.getApp().getPrefs(), MerlinPrefs.KEY_LICENSEDIR_PROP,
              MerlinPrefs.KEY_LICENSEDSERVER_PROP, new Color(0.61f, 0.93f, 0.76f));
    }
}
