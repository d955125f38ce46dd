/*
 * Shows a distributed value as a single hyperlink whose text is the formatted value. Clicking the
 * link opens a full VerboseDistributedValEditor in a modal dialog. The link text comes from
 * loadValue, which runs at construction and whenever a value is loaded. A dialog result is stored
 * with setValue and marks the panel modified. saveValue hands back the value the base already
 * holds, so the panel keeps no copy of its own.
 */
package merlin.gui.stat;

import java.awt.FontMetrics;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import static merlin.Intl.intl;
import merlin.gui.guiUtil;
import merlin.gui.value.AValEditor;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * The curve panel which shows a distribution as a link.
 * Allows user to edit the distribution in a guiDialog.
 */
public class CompactCurvePnl extends AValEditor<IDistributedVal<UnitDouble>>
{
   private final String d_name;
   private final JEditorPane d_editor;
   /**
    * Unit index passed to the dialog's curve editor; the two-argument constructor also uses it to
    * build the default range.
    */
   private final int d_unit;
   private final UnitDoubleVR d_range;
   private boolean d_modified = false;

   public CompactCurvePnl( String name, int unit )
   {
      // The default range is UnitDoubleVR.above with a bound of zero, in the SIUS unit for this
      // unit index.
      this( name, unit, UnitDoubleVR.above( 0, SIUS.unit( unit ), true ) );
   }

   public CompactCurvePnl( String name, int unit, UnitDoubleVR range )
   {
      super( IDistributedVal.class );
      d_unit = unit;
      d_name = name;
      d_range = range;
      d_editor = guiUtil.newHTMLLabel( );
      d_editor.addHyperlinkListener( new HyperlinkListener()
      {
         @Override
         public void hyperlinkUpdate( final HyperlinkEvent e )
         {
            // Only link activation reacts; hover events are ignored, and a disabled label opens
            // nothing.
            if( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && d_editor.isEnabled() )
               editCurve();
         }
      } );

      final GridBagHelper gbc = new GridBagHelper( this, false );
      add( gbc );
      gbc.finalizeRows( );
      // Fills the label with the initial value's text; a null value shows the mixed placeholder
      // produced by format.
      loadValue( getValue() );
   }

   @Override
   public void add( GridBagHelper gbc )
   {
      gbc.addRow( d_editor );
   }

   @Override
   public void setModified( boolean b )
   {
      // Kept alongside the base flag so that isModified is true when either one is set.
      d_modified = b;
      super.setModified( b );
   }

   @Override
   public boolean isModified( )
   {
      return d_modified || super.isModified();
   }

   /**
    * Bring up verbose distribution editor in a guiDialog.
    */
   private void editCurve( )
   {
      //init dlg with new curve editor
      final VerboseDistributedValEditor curveEd = new VerboseDistributedValEditor(d_unit, true, d_range );
      final guiDialog dlg = new guiDialog(
         SwingUtilities.getWindowAncestor( this ), d_name, 9 );
      final GridBagHelper gbc = new GridBagHelper( dlg.getDialogPane() );
      gbc.addRow( curveEd );
      gbc.finalizeRows( );

      // The dialog starts from the current value; its result is applied, and marks this panel
      // modified, only when doModal returns 1, and any other return discards it.
      curveEd.setValue( getValue() );
      if( dlg.doModal() == 1 )
      {
         setValue( curveEd.getValue() );
         setModified( true );
      }
   }

   @Override
   public void loadValue( IDistributedVal val )
   {
      final FontMetrics fm = d_editor.getFontMetrics( d_editor.getFont() );
      final String s = format( val );
      // guiUtil.shorten cuts the text with a limit of 100, measured against the label's font
      // metrics. If that changes the text, the full text becomes the tooltip; otherwise any
      // earlier tooltip is removed.
      final String shortString = guiUtil.shorten( s, 100, fm );
      final String htmlText = "<html><a href=\"blank\">"+shortString+"</a></html>";
      d_editor.setText( htmlText );
      if( !s.equals( shortString ) )
         d_editor.setToolTipText( s );
      else
         d_editor.setToolTipText( null );
      // The link text may have changed length, so layout is redone.
      revalidate( );
   }

   @Override
   protected IDistributedVal saveValue()
   {
      return getValue();
   }

   public static String format( IDistributedVal dv )
   {
      // A null value formats as the translated mixed placeholder instead of a curve description.
      return( dv == null ? intl( "[mixed]" ) : guiCurveUtil.format( dv ) );
   }


}
