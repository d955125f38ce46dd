package merlin.gui;

import common.PathfinderLM;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

import merlin.Intl;
import merlin.Version;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiURLLabel;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

/**
 * Show an 'about' dialog.
 */
@SuppressWarnings("boxing")
public class AboutDlg extends guiDialog {

    /**
     * The OpenGL info supplier is not queried here; it is passed unchanged to the GPUInfoPnl built
     * below.
     */
    public AboutDlg(final JFrame owner, final PathfinderLM lm, final Supplier<IRenderSurface.OpenGLInfo> oglInfo) {

        super(owner, Version.FULL_NAME, 1);

        final guiPanel canvas = newCanvas(false);
        final guiPanel pnl = new guiPanel();
        pnl.setBackground(new Color(0,0,0,0)); // make invisible
        canvas.add(pnl);

        final GridBagHelper helper = new GridBagHelper(pnl, true);
        // Row spacing is zeroed, so the only vertical gaps are the 12-pixel struts added by
        // addEmptyRow.
        helper.d_rowSpace = 0;
        helper.addRow(String.format("%s: %s %s", Intl.intl("Revision"), "2019.1.0508", Version.BITS), 0);
        addEmptyRow(helper);
        helper.addRow(new guiLabel(guiUtil.loadMerlinIcon("pathfinder_logo_title_48.png")));
        addEmptyRow(helper);

        final String developedBy = Intl.intl("Developed by Thunderhead Engineering Consultants, Inc.");
        final Component url = init(new guiURLLabel("http://www.vendor.example"));
        final int year = Calendar.getInstance().get(Calendar.YEAR);
        final String copyright = String.format(Intl.intl("Copyright (c) 2008-%d All Rights Reserved."), year);
        final String credit = Intl.intl("Localization Credit");
        final String description = lm.getDescription();
        final String memory;
        {
            final Runtime runtime = Runtime.getRuntime();
            // Each Runtime figure is integer-divided by 1,048,576, which truncates: 1,572,864 free
            // bytes shows as 1 MB. The values are read once, so the text is a snapshot taken at
            // construction.
            final long megs = 1024 * 1024;
            final long freeMegs = runtime.freeMemory() / megs;
            final long totalMegs = runtime.totalMemory() / megs;
            final long maxMegs = runtime.maxMemory() / megs;
            memory = String.format(Intl.intl("Free Java Memory:  %d MB\nJava Memory Limit:  %d MB\nJava Max Memory:  %d MB"), freeMegs, totalMegs, maxMegs);
        }

        helper.addFilledRow(developedBy);
        helper.addFilledRow(url);
        addEmptyRow(helper);
        helper.addFilledRow(copyright);
        // The credit row is added only when the lookup returns something other than the literal
        // key, so the bare key text is never shown.
        if (!credit.equals("Localization Credit"))
            helper.addFilledRow(credit);
        // The description and memory text can contain newlines, so both go through lbl to render
        // them as HTML line breaks.
        helper.addFilledRow(lbl(description));
        addEmptyRow(helper);
        helper.addFilledRow(lbl(memory));
        addEmptyRow(helper);

        helper.addTitle(Intl.intl("GPU Information"));
        addEmptyRow(helper);
        final GPUInfoPnl gpu = new GPUInfoPnl(oglInfo, true);
        helper.addIdentRow(gpu, 0, 1.0);
        addEmptyRow(helper);
        helper.addRow(new guiLabel(thunderheadeng.gui.guiUtil.loadTeciIcon("teci_logo.png")), 0);
        addEmptyRow(helper);

        helper.finalizeRows();

        getDialogPane().add(canvas, BorderLayout.CENTER);

        // Button id 1 from the base dialog is reused in the custom button row, passed last in the
        // array, and made the root pane's default so Enter activates it.
        final JButton ok = getButton(1);

        final JButton disclaimer = new JButton(Intl.intl("Disclaimer"));
        disclaimer.addActionListener(new ActionListener() {
            @Override public void actionPerformed(final ActionEvent e) {
                showDisclaimer();
            }
        });

        final JButton credits = new JButton(Intl.intl("Credits"));
        credits.addActionListener(new ActionListener() {
            @Override public void actionPerformed(final ActionEvent e) {
                showCredits();
            }
        });

        setButtons(new JComponent[] {disclaimer, credits, ok});
        getRootPane().setDefaultButton(ok);
    }

    private void showCredits() {
        // A new dialog owned by this one is built on every click; doModal at the end blocks until
        // it closes.
        final guiDialog dlg = new guiDialog(this, Intl.intl("Credits"), 1);

        final guiPanel pnl = newCanvas(true);
        final GridBagHelper helper = new GridBagHelper(pnl, false);
        helper.d_rowSpace = 0;

        final String[] credits = {
            "FreeImage v3.11.0", "FreeType v2.2.1", "FTGL v2.15", "VTK v6.3.0"
        };
        // Each library name goes on its own line, indented by eight spaces, after the localized
        // header; lbl later turns those newlines into <br>.
        final StringBuilder sb = new StringBuilder(Intl.intl("Pathfinder uses the following open source libraries:\n"));
        for (final String s : credits)
            sb.append('\n').append("        ").append(s);
        helper.addFilledRow(lbl(sb.toString()));
        addEmptyRow(helper);

        helper.addFilledRow(Intl.intl("Pathfinder includes textures, 3D models, and animations from the following:"));
        // The eight-space leading strings indent these source rows to match the indented library
        // list above.
        helper.addRow("        ", new guiLabel(guiUtil.loadMerlinIcon("axyz_logo32.png")), "(aXYZ design)", 0);
        helper.addRow("        ", "GameTextures.com");
        helper.finalizeRows();

        dlg.getDialogPane().add(pnl, BorderLayout.CENTER);
        dlg.doModal();
    }

    /**
     * Shows fixed, unlocalized warranty text in a standard information message box; only the title
     * is localized.
     */
    private void showDisclaimer() {
        JOptionPane.showMessageDialog(this, "Sample Vendor Co. makes no warranty, expressed or implied, to \n" +
                                            "users of Pathfinder, and accepts no responsibility for its use. Users of Pathfinder\n" +
                                            "assume sole responsibility under Federal law for determining the appropriateness\n" +
                                            "of its use in any particular application, for any conclusions drawn from the\n" +
                                            "results of its use, and for any actions taken or not taken as a result of\n" +
                                            "analyses performed using these tools.", Intl.intl("Disclaimer"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Adds a 12-pixel vertical strut as a blank row; both helpers in this class set d_rowSpace to
     * zero, so this is their vertical spacing.
     */
    private static void addEmptyRow(final GridBagHelper helper) {

        helper.addRow(Box.createVerticalStrut(12), 0);
    }

    /**
     * Prefixes the text with an html tag and replaces each newline, matched by a one-character
     * class, with <br>; for example "a\nb" becomes "<html>a<br>b".
     */
    private static JComponent lbl(final String text) {

        final String linebreak = "<br>";
        final String newline = "[\n]";
        final String html = "<html>" + text.replaceAll(newline, linebreak);
        return new guiLabel(html);
    }

    /**
     * Gives the component a fully transparent white background and returns the same instance with
     * its own type, so it can be used inline.
     */
    private static <T extends Component> T init(final T comp) {

        comp.setBackground(new Color(1.0f, 1.0f, 1.0f, 0.0f));
        return comp;
    }

    /**
     * White panel with a one-pixel black line border; when makePadded is true a 6-pixel empty
     * margin is added inside the line. The about canvas is unpadded, the credits panel padded.
     */
    private static guiPanel newCanvas(final boolean makePadded) {

        final guiPanel p = new guiPanel();
        p.setBackground(Color.WHITE);

        Border border = BorderFactory.createLineBorder(Color.BLACK);
        if (makePadded)
            border = BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(6, 6, 6, 6));

        p.setBorder(border);
        return p;
    }
}
