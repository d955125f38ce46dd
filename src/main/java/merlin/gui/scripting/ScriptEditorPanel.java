/*
 * Edits the source text of one ScriptObj in a text area with JavaScript highlighting, and writes
 * it back to the data model as an undoable change. Any insert, remove or attribute change in the
 * document sets the modified flag. init loads a script and clears the flag. commit stores the text
 * inside an undo step and the data write lock, then clears the flag again. The text area starts
 * disabled and is enabled by the first init that receives a script.
 */
package merlin.gui.scripting;

import java.awt.BorderLayout;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiPanel;

/**
 * Edit a ScriptObj script.
 */
public class ScriptEditorPanel extends guiPanel implements IEditor<ScriptObj>
{

   private final RSyntaxTextArea d_textArea = new RSyntaxTextArea( 20, 80 );
   /**
    * Kept alongside the base flag; isModified reports true if either one is set.
    */
   private boolean d_modified;

   public ScriptEditorPanel()
   {
      d_textArea.setSyntaxEditingStyle( SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT );
      d_textArea.getDocument().addDocumentListener( new DocumentListener(){
         @Override
         public void removeUpdate( DocumentEvent e ) { changed( e ); }
         @Override
         public void insertUpdate( DocumentEvent e ) { changed( e ); }
         @Override
         public void changedUpdate( DocumentEvent e ) { changed( e ); }
         private void changed( DocumentEvent e )
         {
            ScriptEditorPanel.this.setModified( true );
         }
      } );
      // Stays disabled until init receives a non-null script.
      d_textArea.setEnabled( false );
      add( new RTextScrollPane( d_textArea ), BorderLayout.CENTER );
   }

   @Override
   public void setModified( boolean b ) { super.setModified( b ); d_modified = b; }

   @Override
   public boolean isModified( ) { return d_modified || super.isModified(); }

   @Override
   public guiPanel getEditorPanel()
   {
      return this;
   }

   @Override
   public ScriptObj preview( ScriptObj so ) { return so; }

   @Override
   public void init( ScriptObj so )
   {
      // A null script disables the panel but leaves the text area's last text and enabled state as
      // they were.
      if( null == so )
         setEnabled( false );
      else
      {
         setEnabled( true );
         d_textArea.setEnabled( true );
         d_textArea.setText( so.getScript() );
         // setText fires document events that set the flag, so the flag is cleared afterwards to
         // mark the loaded text as unchanged.
         setModified( false );
      }
   }

   @Override
   public ScriptObj commit( ScriptObj so )
   {
      if( so != null )
      {
         final ScriptObj dataObj = so;
         AMerlinOp op = new AMerlinOp()
         {
            @Override
            public void run( MerlinApp app, MerlinData data )
            {
               // Undo.begin comes before beginWrite, and in the finally block Undo.end comes
               // before endWrite, so the undo step closes while the lock is still held.
               Undo.begin( intl( "Edit JSON Object" ) );
               data.beginWrite();
               try
               {
                  // The undo entry for dataObj is inserted before the script text is changed.
                  Undo.insertUndoEntry_restore( data, dataObj );
                  dataObj.setScript( d_textArea.getText() );
               }
               finally
               {
                  Undo.end( MerlinApp.getApp().getData() );
                  data.endWrite();
               }
            }
         };
         UIHook.run( this, "JsonPnl.commit", op, UIHook.IN_CALLER );
      }
      // The flag is cleared even when so is null and nothing was written.
      setModified( false );
      return so;
   }

}
