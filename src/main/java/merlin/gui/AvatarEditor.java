/*
 * Edits an avatar-set property through a single HTML button: loadValue writes a summary of the
 * current avatars onto the button, and clicking it opens an AvatarChooser whose accepted result is
 * stored with setValue. The option bits given at construction decide whether the chooser offers a
 * hidden (null) entry, the shape avatar and multiple selection. The chooser list and the button
 * summary are both sorted by AvatarComparator, so entries appear in the same order in each.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.gui.value.AValEditor;
import merlin.util.BitOptions;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

/**
 * Editor for avatars.
 */
public class AvatarEditor extends AValEditor<Property<IUrn<IAvatar>>> {

    /**
     * Bit flags combined with OR; for example 5 enables multi-select and the shape avatar but not
     * the null entry.
     */
    public static final int OPT_MULTI_SELECT = 1;
    public static final int OPT_NULL_AVATAR = 2;
    public static final int OPT_SHAPE_AVATAR = 4;

    private final File d_modelsDir;
    private final HTMLBtn d_btn;

    private AvatarChooser d_chooser;
    private final BitOptions d_options;

    public AvatarEditor(final File modelsDir, final int options) {

        // The raw Property class is cast through Class<?> because a class literal cannot carry the
        // generic parameters.
        super((Class<Property<IUrn<IAvatar>>>) (Class<?>) Property.class);

        d_options = new BitOptions(options);

        d_modelsDir = modelsDir;
        d_btn = new HTMLBtn(""); // text is set in loadValue()
        d_chooser = null;

        // The chooser and its avatar list are built only on the first click; avatars added to the
        // models directory later do not appear until a new editor is created.
        d_btn.addActionListener(aEvent -> {

            // the chooser is created lazily on first use
            if (d_chooser == null) {

                // The owner window is the button's window ancestor; a source that is not a
                // Component yields a null owner.
                final Window owner = aEvent.getSource() instanceof Component ? SwingUtilities.getWindowAncestor((Component) aEvent.getSource()) : null;

                final List<IAvatar> avatars = new ArrayList<IAvatar>();
                if (d_options.get(OPT_NULL_AVATAR))
                    avatars.add(null);
                if (d_options.get(OPT_SHAPE_AVATAR))
                    avatars.add(ShapeAvatar.INSTANCE);
                avatars.addAll(ResourceAvatar.getValidAvatars(modelsDir));

                Collections.sort(avatars, new AvatarComparator());

                // Multi-select allows up to Integer.MAX_VALUE picks; otherwise the limit is one.
                d_chooser = new AvatarChooser(owner, 1, d_options.get(OPT_MULTI_SELECT) ? Integer.MAX_VALUE : 1, avatars);
            }

            // Reseeding on every open makes the reused chooser start from the editor's current
            // value.
            d_chooser.setValue(getValue());
            final int result = d_chooser.doModal();
            // Only result 1 counts as acceptance; any other result leaves the value unchanged.
            if (result == 1)
                setValue(d_chooser.getValue());
        });

        d_btn.setPreferredWidth(100);
        d_btn.setWrapEnabled(false);

        final GridBagHelper helper = new GridBagHelper(this);
        add(helper);
        helper.nextRow();
    }

    /**
     * Called from the constructor through add(helper); weight 1.0 lets the button stretch across
     * the row.
     */
    @Override
    public void add(final GridBagHelper helper) {

        helper.add(d_btn, 1.0);
    }

    @Override
    protected void loadValue(final Property<IUrn<IAvatar>> prop) {

        if (prop.isUniform()) {
            final List<IAvatar> avs = new ArrayList<IAvatar>();
            prop.get().getUnique(avs);
            Collections.sort(avs, new AvatarComparator());
            final List<String> names = theUtil.map(avs, aValue -> {
                if (aValue == null)
                    return "&lt;" + Intl.intl("hidden") + "&gt;";

                return guiUtil.escapeHTML(aValue.getName());
            });

            d_btn.setText(avs.isEmpty() ? "&lt;" + Intl.intl("none") + "&gt;" : String.join(", ", names));

        } else
            d_btn.setText("&lt;" + Intl.intl("multiple") + "&gt;");
    }

    /**
     * The value is already stored by setValue when the chooser is accepted, so it is returned as
     * is.
     */
    @Override
    protected Property<IUrn<IAvatar>> saveValue() {

        return getValue();
    }

    /** Orders null first, then shape avatars, then the rest by name ignoring case. */
    private static class AvatarComparator implements Comparator<IAvatar> {

        @Override
        public int compare(final IAvatar avatar1, final IAvatar avatar2) {

            final boolean avatar1IsNull = avatar1 == null;
            final boolean avatar2IsNull = avatar2 == null;
            if (avatar1IsNull && avatar2IsNull)
                return 0;

            if (avatar1IsNull)
                return -1;

            if (avatar2IsNull)
                return 1;

            final boolean avatar1IsShape = avatar1 instanceof ShapeAvatar;
            final boolean avatar2IsShape = avatar2 instanceof ShapeAvatar;
            if (avatar1IsShape && avatar2IsShape)
                return 0;

            if (avatar1IsShape)
                return -1;

            if (avatar2IsShape)
                return 1;

            return avatar1.getName().compareToIgnoreCase(avatar2.getName());
        }
    }
}
