/*
 * Edits a weighted set of discrete values as a two-column table of percentage and value, shown in
 * the chosen display unit. It converts between those percentages and the fractional weights an
 * IUrn holds. User edits to the table push a new value to the base editor through updateValue,
 * while loadValue rewrites the rows. A one-permit semaphore keeps those two paths from running
 * inside each other. validateData checks each percentage and then the total before a value is
 * accepted.
 */
package merlin.gui.stat;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.swing.JOptionPane;
import javax.swing.table.TableModel;

import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.gui.value.AValEditor;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Editor collection of weighted discrete points.
 */
public class DiscreteCurveEditor<T extends IUrn<UnitDouble>> extends AValEditor<T>
{
   private final guiTable d_table;
   private final Unit d_unit;
   /**
    * Has a single permit: its holder is either loading rows or reacting to a table change, and the
    * other path is skipped while it is held.
    */
   private final Semaphore d_valLock = new Semaphore( 1 );

   public DiscreteCurveEditor( int unit )
   {
      // IUrn.class is a raw Class, so it is cast through Class<?> to reach Class<T>.
      super( (Class<T>) (Class<?>) IUrn.class );
      d_unit = MerlinApp.getApp().getUnitSystem().getUnit( unit );
      final String[] headers = new String[]{ intl("%"), intl("Values") };
      final guiTableEditor tblEd = new guiTableEditor(
         guiTableUtil.fixedColumnTable( headers, new Class[]{ Double.class, UnitDouble.class } ), 6 );
      d_table = registerEd( tblEd.getTable() );
      d_table.setNullValuesAllowed( false );
      d_table.getModel().addTableModelListener( e -> {
         // tryAcquire fails while loadValue is rewriting rows, so rows removed or set during a
         // load do not feed back into updateValue.
         if( d_valLock.tryAcquire() )
         {
            updateValue();
            d_valLock.release();
         }
      } );

      //Add Unit value validator to values col
      d_table.getColumnModel().getColumn( 1 ).setCellEditor(
         new guiTable.UnitDoubleEditor( d_unit ) );
      d_table.autoSizeColumns( 700 );
      d_table.getColumnModel().getColumn( 0 ).setPreferredWidth( 100 );
      d_table.getColumnModel().getColumn( 1 ).setPreferredWidth( 100 );
      // The viewport is at least 300 tall, even when the table's preferred height is smaller.
      d_table.setPreferredScrollableViewportSize( new Dimension( d_table.getPreferredSize().width,
         Math.max( 300, d_table.getPreferredSize().height ) ) );

      final GridBagHelper gbc = new GridBagHelper( this );
      gbc.addRow( tblEd );
   }

   @Override
   public void add( GridBagHelper gbc )
   {
      gbc.addRow( this, 1.0 );
   }

   @Override
   protected void loadValue( T urn )
   {
      // If the permit is already held, for instance while the listener's updateValue call is in
      // progress, the load is skipped and the current rows are kept.
      if( !d_valLock.tryAcquire() )
         return;
      final guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
      int i;
      // Rows are removed from the last index down to zero, which empties the table before
      // refilling it.
      for( i = model.getRowCount() - 1; i >= 0; i-- )
         model.removeRow( i );
      if( urn != null )
      {
         final Map<UnitDouble, Double> vals = urn.getWeights();
         i=0;
         for( Map.Entry<UnitDouble, Double> e : vals.entrySet() )
         {
            // Weights are fractions shown as percentages, so a weight of 0.25 appears as 25;
            // values are converted into the display unit.
            model.setValueAt( 100 * e.getValue(), i, 0 );
            model.setValueAt( e.getKey().convert( d_unit ), i, 1 );
            i++;
         }
      }
      // The newly loaded rows are marked unmodified before the permit is released.
      setModified( false );
      d_valLock.release();
   }

   @Override
   protected T saveValue()
   {
      final guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
      final int numRows = model.getRowCount();
      final Map<UnitDouble, Double> newVals = new HashMap<>();
      for( int i = 0; i < numRows; i++ )
      {
         final Double weight = (Double)model.getValueAt( i, 0 );
         final UnitDouble val = (UnitDouble)model.getValueAt( i, 1 );
         // Rows missing either cell are dropped. The map is keyed by value, so two rows with the
         // same value keep only the later row's weight: rows (40, 5) and (60, 5) give the single
         // entry 5 with weight 0.6.
         if( weight != null && val != null )
            newVals.put( val , weight/100 );
      }
      return (T)UrnUtil.newUrn( newVals );
   }

   @Override
   public boolean validateData( boolean showErr, boolean focus )
   {
      if( !super.validateData( showErr, focus ) )
         return false;
      for( int row = 0; row < d_table.getRowCount(); row++ )
      {
         final Double percent = (Double)d_table.getValueAt( row, 0 );
         // Blank percentages and any from 0 to 100 pass. The first row outside that range ends
         // validation, and it is flagged only when showErr is set.
         if( percent == null || !( percent < 0 || percent > 100 ) )
            continue;
         if( showErr )
         {
            final String errorMsg = intl( "Each percentage must be >= 0 && <= 100." );
            d_table.flagInvalidCell( row, 0, showErr, focus, errorMsg );
         }
         return false;
      }
      final double totalPercent = getTotalPercent();
      // Blank percentages count as zero, and the total must be 100 within 0.000001; three rows of
      // 33.3 sum to 99.9 and fail.
      if( !theUtil.eq( totalPercent, 100, 0.000001 ) )
      {
         if( showErr )
         {
            JOptionPane.showMessageDialog(
               this,
               intl( "The total distribution must add to 100%." ),
               intl( "Invalid Distribution" ),
               JOptionPane.ERROR_MESSAGE );
         }
         return false;
      }
      return true;
   }

   private double getTotalPercent()
   {
      double totalPercent = 0;
      TableModel model = d_table.getModel();
      for( int i = 0; i < model.getRowCount(); i++ )
      {
         Double amount = (Double)d_table.getValueAt( i, 0 );
         if( amount != null )
            totalPercent += amount;
      }
      return totalPercent;
   }
}
