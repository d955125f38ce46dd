/*
 * Builds a multi-choice curve editor offering constant, uniform, normal and log-normal
 * distributions, with an options bitmask deciding which appear. getEntries creates one editor per
 * distribution and wraps each in a MultiValEditor.Entry. Each entry holds a label, help text, a
 * non-null test, a visibility supplier and a CurveUtil conversion into that curve type. In
 * read-only mode the distribution editors sit inline; otherwise each becomes a button that opens
 * its editor in a popup. Every constructor leads into the four-argument one, which fills in
 * OPT_ALL and a range starting at zero in the unit's SIUS unit where these are omitted.
 */
package merlin.gui.stat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import static merlin.Intl.intl;
import merlin.data.stat.CurveUtil;
import merlin.gui.value.AValEditor;
import merlin.gui.value.IValEditor;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.PopupValEditor;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

public class VerboseCurveEditor extends MultiValEditor<ICurve>
{

   /**
    * Bit flags combined with OR; OPT_ALL is 15, which selects every choice.
    */
   public static final int OPT_CONSTANT = 1;
   public static final int OPT_UNIFORM = 2;
   public static final int OPT_NORM = 4;
   public static final int OPT_LOGNORM = 8;
   public static final int OPT_ALL = OPT_CONSTANT | OPT_UNIFORM | OPT_NORM | OPT_LOGNORM;

   public static Collection<MultiValEditor.Entry<ICurve, ? extends ICurve>> getEntries(
      final int unitType, final int options, final boolean readOnly, final UnitDoubleVR range )
   {
      final Collection<MultiValEditor.Entry<ICurve, ? extends ICurve>> result = new ArrayList<>();
      // True only when every bit of the tested flag is set in options. With options 5 (constant
      // and normal), testing OPT_UNIFORM gives 2 & 5 = 0, so the uniform entry is left out.
      final IntPredicate hasOption = optionSet -> (optionSet & options) == optionSet;

      // create editors
      final ConstantEditor constEd = new ConstantEditor( unitType, range );

      AValEditor<StdNormCurve> normEd;
      final BooleanSupplier normDlgVis;
      AValEditor<UniformCurve> uniformEd;
      final BooleanSupplier uniformDlgVis;
      AValEditor<LogNormCurve> logNormEd;
      final BooleanSupplier logNormDlgVis;
      // In read-only mode all three visibility suppliers always return true. The constant editor
      // is inline in both modes, and its entry's supplier always returns true.
      if( readOnly )
      {
         // editors are shown inline
         normEd = new NormEditor( unitType, range );
         uniformEd = new UniformEditor( unitType, range );
         logNormEd = new LogNormEditor( unitType, range );
         normDlgVis = uniformDlgVis = logNormDlgVis = () -> true;
      }
      else
      {
         // The editor is passed as a supplier, so a new NormEditor is built each time the popup
         // asks for one. The entry's visibility supplier returns whatever editValue reports.
         final DlgCurveEditor<StdNormCurve> normDlg = new DlgCurveEditor<>(
            StdNormCurve.class,
            () -> new NormEditor( unitType, range ),
            intl( "Normal Distribution" ) );
         normEd = normDlg;
         normDlgVis = () -> normDlg.editValue();

         final DlgCurveEditor<UniformCurve> uniformDlg = new DlgCurveEditor<>(
            UniformCurve.class,
            () -> new UniformEditor( unitType, range ),
            intl( "Uniform Distribution" ) );
         uniformEd = uniformDlg;
         uniformDlgVis = () -> uniformDlg.editValue();

         final DlgCurveEditor<LogNormCurve> lognormDlg = new DlgCurveEditor<LogNormCurve>(
            LogNormCurve.class,
            () -> new LogNormEditor( unitType, range ),
            intl( "Log Normal Distribution" ) );
         logNormEd = lognormDlg;
         logNormDlgVis = () -> lognormDlg.editValue();
      }

      // insert options
      if( hasOption.test( OPT_CONSTANT ) )
         result.add(
            new MultiValEditor.Entry<ICurve, ConstantCurve>(
               intl( "Constant" ), intl( "Enter a constant value." ),
               constEd,
               c -> c != null,
               () -> true,
               c -> CurveUtil.toConstantCurve( c, unitType ) ) );

      // Entries are added in the order constant, uniform, normal, log-normal, skipping any whose
      // flag is missing; options of 0 give an empty collection.
      if( hasOption.test( OPT_UNIFORM ) )
         result.add(
            new MultiValEditor.Entry<ICurve, UniformCurve>(
               intl( "Uniform" ), intl( "Enter a uniform distribution." ),
               uniformEd,
               c -> c != null,
               uniformDlgVis,
               c -> CurveUtil.toUniformCurve( c, unitType ) ) );

      if( hasOption.test( OPT_NORM ) )
         result.add(
            new MultiValEditor.Entry<ICurve, StdNormCurve>(
               intl( "Normal" ), intl( "Enter a normal distribution." ),
               normEd,
               c -> c != null,
               normDlgVis,
               c -> CurveUtil.toStdNormCurve( c, unitType ) ) );

      if( hasOption.test( OPT_LOGNORM ) )
         result.add(
            new MultiValEditor.Entry<ICurve, LogNormCurve>(
               intl( "Log-normal" ), intl( "Enter a log normal distribution." ),
               logNormEd,
               c -> c != null,
               logNormDlgVis,
               c -> CurveUtil.toLogNormCurve( c, unitType ) ) );
      return result;
   }

   public VerboseCurveEditor( final int unitType, final boolean readOnly )
   {
      this( unitType, readOnly, UnitDoubleVR.above( 0, SIUS.unit( unitType ), true) );
   }

   public VerboseCurveEditor( final int unitType, final boolean readOnly, final UnitDoubleVR range )
   {
      this( unitType, readOnly, OPT_ALL, range );
   }

   public VerboseCurveEditor( final int unitType, final boolean readOnly, final int options )
   {
      this( unitType, readOnly, options, UnitDoubleVR.above( 0, SIUS.unit( unitType ), true) );
   }

   public VerboseCurveEditor( final int unitType, final boolean readOnly, final int options, final UnitDoubleVR range  )
   {
      // The entries are built by the static getEntries before the base constructor receives them.
      super( ICurve.class, getEntries( unitType, options, readOnly, range ), false );
   }

   /**
    * show a button which opens a popup dialog to edit the data.
    * @param <T>
    */
   private static class DlgCurveEditor<T extends ICurve> extends PopupValEditor<T>
   {

      public DlgCurveEditor( Class<T> type, Supplier<? extends IValEditor<T>> editor, String title )
      {
         // Uses BUTTON mode, with guiCurveUtil.format supplied as the formatter for the value.
         super(
            PopupValEditor.Mode.BUTTON,
            type,
            title, editor,
            v -> guiCurveUtil.format( v ) );
      }
   }
}
