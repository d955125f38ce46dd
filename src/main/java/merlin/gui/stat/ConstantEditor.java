/*
 * Edits a constant curve through one unit-aware value field limited to the given range. On save it
 * builds a ConstantCurve from the field, and on load it reads the curve's maximum back into the
 * field.
 */
package merlin.gui.stat;

import merlin.gui.MerlinValueFields;
import merlin.gui.value.AValEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;

/**
 * A constant editor shows a single value.
 */
public class ConstantEditor extends AValEditor<ConstantCurve>
{
   private final ValueField<UnitDouble> d_fldConst;

   public ConstantEditor( int unit, UnitDoubleVR range )
   {
      super( ConstantCurve.class );
      d_fldConst = registerEd(MerlinValueFields.udFld( range, unit ));
      new GridBagHelper( this, false ).addRow( d_fldConst, 1.0 );
   }

   @Override
   public void add( GridBagHelper gbc )
   {
      gbc.add( d_fldConst, GridBagHelper.Fill.HORIZONTAL );
   }

   @Override
   protected ConstantCurve saveValue()
   {
      return new ConstantCurve( d_fldConst.getValue() );
   }

   @Override
   public void loadValue( ConstantCurve c )
   {
      // A constant curve's single value is read through getMax.
      d_fldConst.setValue( c.getMax() );
   }

}
