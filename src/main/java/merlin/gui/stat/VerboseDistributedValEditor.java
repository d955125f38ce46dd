/*
 * Builds a choice-based editor for a distributed value with a unit. getEntries turns an option bit
 * mask into one MultiValEditor entry per curve kind, in the order constant, uniform, normal,
 * log-normal, discrete, and the constructors hand that list to MultiValEditor. Each entry pairs an
 * editor with a filter that accepts any non-null curve and a CurveUtil converter that reshapes the
 * current value when the user switches kind. The inline flag picks between editors shown in place
 * and popup button editors, where the dialog's result decides whether a switch stands.
 */
package merlin.gui.stat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.data.stat.CurveUtil;
import merlin.gui.value.IValEditor;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.PopupValEditor;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/** An editor for a distribution of a constant, normal, uniform, log-normal or discrete curve. */
public class VerboseDistributedValEditor extends MultiValEditor<IDistributedVal<UnitDouble>> {
    
    /**
     * Bit flags combined with OR: constant 1, uniform 2, normal 4, log-normal 8, discrete 16, so
     * OPT_ALL is 31.
     */
    public static final int OPT_CONSTANT = 1, OPT_UNIFORM = OPT_CONSTANT << 1, OPT_NORM = OPT_UNIFORM << 1,
            OPT_LOGNORM = OPT_NORM << 1, OPT_DISCRETE = OPT_LOGNORM << 1, OPT_ALL = OPT_CONSTANT | OPT_UNIFORM | OPT_NORM
                    | OPT_LOGNORM | OPT_DISCRETE;
    
    public static Collection<Entry<IDistributedVal<UnitDouble>, ? extends IDistributedVal<UnitDouble>>> getEntries(final int unitKind,
            int options, final boolean inline, final UnitDoubleVR bounds) {
        final Collection<Entry<IDistributedVal<UnitDouble>, ? extends IDistributedVal<UnitDouble>>> ret = new ArrayList<>();
        
        // An option is on only when all of its bits are set; options 5 (1|4) enables constant and
        // normal and leaves the other three out.
        final IntPredicate isOpt = opt -> (opt & options) == opt;
        
        final ConstantEditor constEdit = new ConstantEditor(unitKind, bounds);
        if (isOpt.test(OPT_CONSTANT)) {
            ret.add(new Entry<IDistributedVal<UnitDouble>, ConstantCurve<UnitDouble>>(Intl.intl("Constant"), Intl.intl("Enter a constant value."), (IValEditor) constEdit,
                    val -> val != null, () -> true, dist -> CurveUtil.toConstantCurve(dist, unitKind)));
        }
        
        final BooleanSupplier normInit, uniformInit, lnInit, discreteInit;
        final IValEditor<? extends IDistributedVal<UnitDouble>> normEdit, uniformEdit, lnEdit, discreteEdit;
        // Inline editors are shown in place with no confirming step, so their init suppliers
        // always return true.
        if (inline) {
            normEdit = new NormEditor(unitKind, bounds);
            uniformEdit = new UniformEditor(unitKind, bounds);
            lnEdit = new LogNormEditor(unitKind, bounds);
            discreteEdit = new DiscreteCurveEditor(unitKind);
            normInit = uniformInit = lnInit = discreteInit = () -> true;
        } else {
            // Otherwise each curve kind gets a button editor that builds its inner editor from the
            // supplier, with a dialog titled by the third argument. The entry's init runs
            // editValue on it, and MultiValEditor puts the combo back on the previous option when
            // that returns false.
            final DlgCurveEditor<StdNormCurve> dlgNormEdit = new DlgCurveEditor(StdNormCurve.class, () -> new NormEditor(unitKind, bounds),
                    Intl.intl("Normal Distribution"));
            final DlgCurveEditor<UniformCurve> dlgUniformEdit = new DlgCurveEditor(UniformCurve.class,
                    () -> new UniformEditor(unitKind, bounds), Intl.intl("Uniform Distribution"));
            final DlgCurveEditor<LogNormCurve> dlgLnEdit = new DlgCurveEditor(LogNormCurve.class, () -> new LogNormEditor(unitKind, bounds),
                    Intl.intl("Log Normal Distribution"));
            final DlgCurveEditor<IUrn<UnitDouble>> dlgUrnEdit = new DlgCurveEditor(IUrn.class, () -> new DiscreteCurveEditor(unitKind),
                    Intl.intl("Discrete Distribution"));
            normInit = () -> dlgNormEdit.editValue();
            uniformInit = () -> dlgUniformEdit.editValue();
            lnInit = () -> dlgLnEdit.editValue();
            discreteInit = () -> dlgUrnEdit.editValue();
            normEdit = dlgNormEdit;
            uniformEdit = dlgUniformEdit;
            lnEdit = dlgLnEdit;
            discreteEdit = dlgUrnEdit;
        }
        
        if (isOpt.test(OPT_UNIFORM)) {
            // The cast narrows the editor declared above to this entry's curve type. The filter
            // rejects null, so a null value never selects this option.
            ret.add(new Entry<IDistributedVal<UnitDouble>, UniformCurve>(Intl.intl("Uniform"), Intl.intl("Enter a uniform distribution."),
                    (IValEditor<UniformCurve>) uniformEdit, curve -> curve != null, uniformInit,
                    dist -> CurveUtil.toUniformCurve(dist, unitKind)));
        }
        
        if (isOpt.test(OPT_NORM)) {
            ret.add(new Entry<IDistributedVal<UnitDouble>, StdNormCurve>(Intl.intl("Normal"), Intl.intl("Enter a normal distribution."),
                    (IValEditor<StdNormCurve>) normEdit, curve -> curve != null, normInit, dist -> CurveUtil.toStdNormCurve(dist, unitKind)));
        }
        
        if (isOpt.test(OPT_LOGNORM)) {
            ret.add(new Entry<IDistributedVal<UnitDouble>, LogNormCurve>(Intl.intl("Log-normal"), Intl.intl("Enter a log normal distribution."),
                    (IValEditor<LogNormCurve>) lnEdit, curve -> curve != null, lnInit, dist -> CurveUtil.toLogNormCurve(dist, unitKind)));
        }
        
        if (isOpt.test(OPT_DISCRETE)) {
            ret.add(new Entry<IDistributedVal<UnitDouble>, IUrn<UnitDouble>>(Intl.intl("Discrete"), Intl.intl("Enter a discrete distribution."),
                    (IValEditor<IUrn<UnitDouble>>) discreteEdit, urn -> urn != null, discreteInit,
                    dist -> CurveUtil.toDiscreteCurve(dist, unitKind)));
        }
        
        // Insertion order is kept, and MultiValEditor uses it both for the combo order and for the
        // order in which a loaded value is matched.
        return ret;
    }
    
    /**
     * The default bounds come from UnitDoubleVR.above with 0 in the SI unit of the given kind, and
     * all five options are offered.
     */
    public VerboseDistributedValEditor(final int unitKindID, final boolean inline) {
        this(unitKindID, inline, UnitDoubleVR.above(0, SIUS.unit(unitKindID), true));
    }
    
    public VerboseDistributedValEditor(final int unitKindID, final boolean inline, final UnitDoubleVR bounds) {
        this(unitKindID, inline, OPT_ALL, bounds);
    }
    
    public VerboseDistributedValEditor(final int unitKindID, final boolean inline, final int options) {
        this(unitKindID, inline, options, UnitDoubleVR.above(0, SIUS.unit(unitKindID), true));
    }
    
    public VerboseDistributedValEditor(final int unitKindID, final boolean inline, final int options, final UnitDoubleVR bounds) {
        // Here the inline flag only chooses between embedded and dialog curve editors.
        // MultiValEditor always gets false, so the combo and the current editor share one row.
        super((Class) IDistributedVal.class, getEntries(unitKindID, options, inline, bounds), false);
    }
    
    /**
     * Popup editor in button mode for one curve type. The last lambda turns the current curve into
     * text with guiCurveUtil.format.
     */
    private static class DlgCurveEditor<T extends IDistributedVal<UnitDouble>> extends PopupValEditor<T> {
        public DlgCurveEditor(final Class<T> type, final Supplier<? extends IValEditor<T>> editSupplier, final String dlgTitle) {
            super(PopupValEditor.Mode.BUTTON, type, dlgTitle, editSupplier, val -> guiCurveUtil.format(val));
        }
    }
}
