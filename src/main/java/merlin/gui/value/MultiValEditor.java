/*
 * Lets the user pick one of several editors for a shared value type through a combo box, with each
 * editor on its own card. The constructor keys each Entry in insertion order, adds a hidden mixed
 * entry when there are two or more, and wires two combo listeners: one shows the chosen card, the
 * other converts the current value for the chosen editor and runs its init step. loadValue picks
 * the first entry whose editor type and filter accept a value, and updateListeners moves the value
 * listener to the active editor. A one-permit semaphore, taken with tryAcquire, keeps these
 * handlers from reacting to changes they cause themselves.
 */
package merlin.gui.value;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import merlin.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;

/** Contains multiple editors of the same type. */
public class
        MultiValEditor<T> extends AValEditor<T> {
    /**
     * Key and card name of the mixed entry, used when no real option matches or the combo has no
     * selection.
     */
    private static final String TYPE_MIXED = Intl.intl("<mixed>");
    
    private final Map<Object, Entry<T, ? extends T>> d_entries;
    private final guiComboBox<Object> d_cbType;
    private final CardLayout d_cards;
    private final guiPanel d_editorPanel;
    private final PropertyChangeListener d_valChangedListener;
    /**
     * Never blocks: each handler uses tryAcquire and skips its work while another handler holds
     * the permit.
     */
    private final Semaphore d_comboSelLock = new Semaphore(1);
    
    /**
     * Key of the option whose editor has the value listener. A cancelled switch returns to it.
     */
    private Object d_lastOpt;
    private boolean d_inlinePref;
    
    public MultiValEditor(final Class<T> type, final Entry<T, ? extends T>... editorData) {
        this(type, Arrays.asList(editorData), false);
    }
    
    public MultiValEditor(final Class<T> type, final Collection<Entry<T, ? extends T>> editorData, final boolean inline) {
        super(type);
        
        d_entries = new LinkedHashMap(editorData.size());
        for (final Entry<T, ? extends T> data : editorData) {
            d_entries.put(data.key, data);
        }
        
        d_inlinePref = inline;
        
        // Copied before the mixed entry is added, so the combo never lists it. The mixed option is
        // reached only by clearing the selection.
        final List<Object> selects = new ArrayList(d_entries.keySet());
        // With a single entry no mixed entry is added, so d_entries.size() stays 1 and add shows
        // the editor without a combo.
        if (editorData.size() > 1) {
            // The mixed entry passes the value through unchanged, accepts only null in loadValue,
            // and its init always succeeds.
            final Entry<T, ? extends T> entry = new Entry(TYPE_MIXED, Intl.intl("Selection is mixed."), new EmptyEditor(type), val -> val == null,
                    () -> true, orig -> orig);
            d_entries.put(entry.key, entry);
        }
        
        d_cbType = new guiComboBox<Object>(selects);
        
        d_cards = new ResizeableCardLayout();
        d_editorPanel = new guiPanel(d_cards);
        
        d_entries.values().forEach((entry) -> {
            final JComponent editor = entry.editor.getComponent();
            // Card names are key.toString(), the same string showCard uses to find a card.
            final String opt = entry.key.toString();
            d_editorPanel.add(editor, opt);
        });
        
        // Edits in the active editor reach updateValue only while no handler holds the permit, so
        // values pushed during loadValue or a switch do not echo back.
        d_valChangedListener = evt -> {
            if (d_comboSelLock.tryAcquire()) {
                updateValue();
                d_comboSelLock.release();
            }
        };
        
        d_cbType.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                
                Entry<?, ?> entry = d_entries.get(value);
                setToolTipText(entry != null ? entry.tooltip : null);
                
                return comp;
            }
        });
        
        // Registered before comboSelected, so the card changes even when comboSelected returns
        // early. A cleared selection shows the mixed card.
        d_cbType.addActionListener((e) -> {
            Object selected = d_cbType.getSelectedItem();
            
            if (selected == null) {
                selected = TYPE_MIXED;
            }
            
            showCard(selected);
        });
    
        ActionListener comboSelected = e -> {
            // Returns when the selection was changed by loadValue or by a revert, so those changes
            // neither convert nor reinitialise the value.
            if (!d_comboSelLock.tryAcquire()) {
                return;
            }

            final Object sel = d_cbType.getSelectedItem();
            final Entry entry = d_entries.get(sel);
            assert entry != null;
            
            // The switch runs later on the event thread, after the permit is released below, and
            // takes the permit again there.
            SwingUtilities.invokeLater(() -> {
                if (d_comboSelLock.tryAcquire()) {
                    final Object value = entry.converter.apply(getValue());
                    entry.editor.setValue(value);
                    
                    // If init returns false, for example from a cancelled dialog, the combo goes
                    // back to d_lastOpt. The card listener then shows that card again, while
                    // comboSelected ignores the event because the permit is held.
                    if (entry.init.getAsBoolean()) {
                        updateValue();
                        updateListeners(sel);
                    } else {
                        selectOption(d_lastOpt);
                    }
                    
                    d_comboSelLock.release();
                }
            });
            
            d_comboSelLock.release();
        };
        
        
        // Requires at least one entry, since next() on an empty map throws. With two or more
        // entries the editor starts as mixed.
        d_lastOpt = editorData.size() > 1 ? TYPE_MIXED : d_entries.values().iterator().next().key;
        d_cbType.addActionListener(comboSelected);
        
        final GridBagHelper gbl = new GridBagHelper(this, false);
        add(gbl);
        gbl.finalizeRows();
    
        // Selects the option for the starting value and attaches the value listener to that
        // option's editor.
        loadValue(getValue());
    }

    @Override public void add(GridBagHelper gbl) {
        if (d_entries.size() > 1) {
            addTwoComps(gbl, true);
        } else {
            gbl.addRow(d_editorPanel, 1, 1.0);
        }
    }

    public void addTwoComps(GridBagHelper gbl, boolean fillEditor) {
        // Not inline: the combo, pinned to the top, and the editor share one row. Inline: they are
        // stacked with a separator between them.
        if (!d_inlinePref) {
            if (fillEditor) {// stretch the editor panel horizontally as well
                gbl.addRow(d_cbType, GridBagHelper.Anchor.TOP, GridBagHelper.Fill.HORIZONTAL, d_editorPanel, GridBagHelper.Fill.HORIZONTAL);
            } else {
                gbl.addRow(d_cbType, GridBagHelper.Anchor.TOP, GridBagHelper.Fill.HORIZONTAL, d_editorPanel);
            }
        } else {
            gbl.addRow(d_cbType);
            gbl.addFilledRow(new JSeparator());
            gbl.addRow(d_editorPanel, 1.0, new int[]{2, 1});
        }
    }
    
    @Override public void setValue(final T value) {
        super.setValue(value);
    
    }
    
    @Override protected T saveValue() {
        final Object sel = d_cbType.getSelectedItem();
        final Entry<T, ?> entry = d_entries.get(sel);
        // With no selection the key is null, no entry matches it and the result is null.
        return entry == null ? null : (T) entry.editor.getValue();
    }
    
    @Override protected void loadValue(final T newValue) {
        if (!d_comboSelLock.tryAcquire()) {
            return;
        }

        Object selected = d_lastOpt;
        
        // Entries are tested in insertion order, with the mixed entry last; its filter accepts
        // only null, so a null value with several entries selects mixed. If no entry accepts the
        // value, the previous option stays.
        for (final Map.Entry<Object, MultiValEditor.Entry<T, ? extends T>> entry : d_entries.entrySet()) {
            final Entry opt = entry.getValue();
            
            @SuppressWarnings("unchecked") final IValEditor<T> editor = (IValEditor<T>) entry.getValue().editor;
            
            if ((newValue == null || editor.getType().isInstance(newValue)) && opt.filter.test(editor.getType().cast(newValue))) {
                selected = entry.getKey();
                break;
            }
        }
        
        selectOption(selected);
    
        // Shows the mixed card directly, so it appears even if clearing the selection fires no
        // combo event.
        if (selected.equals(TYPE_MIXED)) {
            showCard(TYPE_MIXED);
        }
        updateListeners(selected);
        
        d_comboSelLock.release();
    }
    
    private void selectOption(Object opt) {
        if (opt.equals(TYPE_MIXED)) {
            d_cbType.setSelectedIndex(-1);
        } else {
            d_cbType.setSelectedItem(opt);
        }
    }

    private void updateListeners(Object sel) {
        // The listener leaves the previous editor before the new one gets it, so only one editor
        // feeds updateValue.
        d_entries.get(d_lastOpt).editor.removeValueListener(d_valChangedListener);

        final Entry entry = d_entries.get(sel);
        // The value is converted and set before the listener is added, so this push is not
        // reported back.
        entry.editor.setValue(entry.converter.apply(getValue()));
        entry.editor.addValueListener(d_valChangedListener);
    
        d_lastOpt = sel;
    }
    
    private void showCard(final Object sel) {
        d_cards.show(d_editorPanel, sel.toString());
        
        final Entry<T, ?> entry = d_entries.get(sel);
        final String tooltip = entry != null ? entry.tooltip : null;
        d_cbType.setToolTipText(tooltip);
        
        Window w = SwingUtilities.windowForComponent(this);
        if (w != null && !(w instanceof Frame)) {// repack dialogs to fit the newly shown card
            EventQueue.invokeLater(() -> w.pack());
        }
    }
    
    @Override public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
        d_cbType.setEnabled(enabled);
        d_editorPanel.setEnabled(enabled);
    }

    public guiComboBox<Object> getComboBox() {
        return d_cbType;
    }
    
    public guiPanel getEditor() {
        return d_editorPanel;
    }
    
    /**
     * One selectable option. key labels the combo item and names the card, filter decides whether
     * a loaded value belongs here, converter turns the shared value into the editor's subtype on a
     * switch, and init runs after a switch, where false cancels it.
     */
    public static class Entry<T, T2 extends T> {
        public final Object key;
        public final String tooltip;
        public final IValEditor<T2> editor;
        public final Predicate<T2> filter;
        public final Function<T, T2> converter;
        public final BooleanSupplier init;
        
        public Entry(final Object key, final String tooltip, final IValEditor<T2> editor, final Predicate<T2> filter, final BooleanSupplier init,
                final Function<T, T2> converter) {
            this.key = key;
            this.tooltip = tooltip;
            this.editor = editor;
            this.filter = filter;
            this.converter = converter;
            this.init = init;
        }
    }
    
    
    /**
     * Editor with no controls that only stores a value. It backs the mixed card.
     */
    public static class EmptyEditor<T> extends guiPanel implements IValEditor<T> {
        private final Class<T> d_type;
        private T d_val;
        
        public EmptyEditor(final Class<T> type) {
            d_type = type;
        }
        
        @Override public void add(final GridBagHelper gbl) {
        }
        
        @Override public Class<T> getType() {
            return d_type;
        }
        
        @Override public JComponent getComponent() {
            return this;
        }
        
        @Override public T getValue() {
            return d_val;
        }
        
        @Override public void setValue(final T value) {
            d_val = value;
        }
    }
    
    private static class
            ResizeableCardLayout extends CardLayout {
        /**
         * Sizes the panel to the shown card plus insets, rather than CardLayout's largest card, so
         * switching to a smaller card can shrink the panel.
         */
        @Override public
                Dimension preferredLayoutSize(Container parent) {
            Component current = findCurrentComponent(parent);
            if (current != null) {
                final Insets insets = parent.getInsets();
                Dimension size = current.getPreferredSize();
                size.width += insets.left + insets.right;
                size.height += insets.top + insets.bottom;
                return size;
            }
            return super.preferredLayoutSize(parent);
        }
        
        @Override public
                Dimension minimumLayoutSize(Container parent) {
            // Minimum equals preferred, so the panel is never squeezed below the shown card.
            return preferredLayoutSize(parent);
        }
        
        public
                Component findCurrentComponent(final Container parent) {
            // CardLayout keeps only the shown card visible, so the first visible child is the
            // current one. The result is null when no child is visible.
            for (final Component comp : parent.getComponents()) {
                if (comp.isVisible()) {
                    return comp;
                }
            }
            return null;
        }
    }
}
