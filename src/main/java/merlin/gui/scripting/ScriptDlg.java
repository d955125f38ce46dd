/*
 * Provides the manager dialog for custom script objects. It pairs the inherited list of ScriptObj
 * items with one ScriptEditorPanel and a fixed set of new, rename and delete actions. The
 * constructor builds the actions but leaves them disabled. init must then supply the data and the
 * manager; it enables the actions and can preselect a script. Before the base dialog accepts an
 * edit, validateEditor runs the inherited checks. If the editor held unsaved edits, it then runs
 * the validateScript hook on the selected item. addScript appends a new script to the data inside
 * a single undo step.
 */
package merlin.gui.scripting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptGroup;
import merlin.data.scripting.ScriptObj;
import merlin.gui.ManagerDlg;
import merlin.gui.NewActionListener;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;

/**
 * editor gui for ScriptObj
 */
public class ScriptDlg extends ManagerDlg<ScriptObj, ManagerDlg.IManager<ScriptObj>>
{
   /**
    * One editor panel is reused for every selected script, and init hands it to the base dialog.
    */
   private final IEditor<ScriptObj> d_editor = new ScriptEditorPanel();
   private final Action[] d_actions;
   /**
    * Null until init runs; updateActions uses it to decide whether the new and rename actions are
    * enabled.
    */
   private ManagerDlg.IManager<ScriptObj> d_mgr;

   public ScriptDlg( JFrame owner, UnitSystem us )
   {
      super( owner, intl( "Edit Custom Scripts" ), ScriptObj.class );
      final String objName = "New Custom Script";
      // The order matters: updateActions treats index 0 as the new action and index 1 as the
      // rename action, and does not touch the delete action at index 2.
      d_actions = new Action[] {
         newAction( new NewActionListener<>(
            new NewObject<>(
               ScriptObj.class,
               td -> td.customScripts, td -> td.customScriptNameGen,
               ( mgr, o ) -> {
                  // Creating a script opens a second modal ScriptDlg on the main frame. That
                  // dialog is initialised with the manager and the new object, so the new script
                  // starts out selected.
                  final ScriptDlg dlg = new ScriptDlg( MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem() );
                  dlg.init( MerlinApp.getApp().getData(), mgr, o );
                  dlg.doModal();
               },
               objName,
               ScriptObj.PROP_NAME,
               ScriptGroup.class,
               td -> new ScriptObj()
            )
         ) ),
         new ManagerDlg.RenameAction( ScriptObj.PROP_NAME, objName, td -> td.customScripts ),
         new ManagerDlg.DeleteAction( )
      };
      // This runs while d_mgr is still null, so both managed actions start disabled.
      updateActions();
   }

   @Override
   protected boolean validateEditor( IEditor<ScriptObj> ed, boolean showErr, boolean focus )
   {
      // Captured before the base validation runs, so the check uses the editor state on entry; an
      // unmodified editor skips validateScript entirely.
      final boolean modified = d_editor.isModified();
      if( !super.validateEditor( ed, showErr, focus ) )
         return false;

      if( modified )
      {
         final int sel = getList().getSelectedIx();
         final ScriptObj obj = getList().getItem( sel );
         // When getItem yields null, only the base checks apply.
         if( null != obj )
         {
            if( !validateScript( obj, showErr, focus ) )
               return false;
         }
      }
      
      return true;
   }

   /**
    * allow subclasses to perform object validation.
    * @param obj
    * @param showErr
    * @param focus
    * @return false if invalid.
    */
   protected boolean validateScript( ScriptObj obj, boolean showErr, boolean focus )
   {
      return true;
   }

   @Override
   public void updateActions()
   {
      // New needs only a manager; rename also needs a selected row, and getSelectedIx is -1 when
      // nothing is selected.
      d_actions[0].setEnabled( d_mgr != null );
      d_actions[1].setEnabled( d_mgr != null && getList().getSelectedIx() > -1 );
   }

   public void init( final MerlinData td, ManagerDlg.IManager<ScriptObj> mgr, final ScriptObj newScript )
   {
      d_mgr = mgr;
      // The field is set first so that updateActions, run after the base init, sees the manager.
      super.init( td, d_mgr, d_editor, d_actions );
      updateActions();
      if( newScript != null )
         getList().select( newScript );
   }

   private class NewAction extends AbstractAction
   {
      public NewAction()
      {
         super( intl( "New..." ) );
      }

      @Override
      public void actionPerformed( final ActionEvent e )
      {
         // If preSave returns false, the pending edits stay in the editor and no script is
         // created.
         if( !preSave() ) // allow user to re-examine changes
            return;
         final ScriptObj[] newScript = new ScriptObj[1];  // output parameter from the op
         final AMerlinOp op = new AMerlinOp()
         {
            @Override
            public void run( MerlinApp app, MerlinData td )
            {
               // The write lock wraps addScript, which opens and closes its own undo step, so the
               // whole undo step happens while the lock is held.
               td.beginWrite();
               try
               {
                  newScript[0] = addScript( td, null );
               }
               finally
               {
                  td.endWrite();
               }
            }
         };
         // The lines below read newScript[0], so they depend on the op having run by the time
         // UIHook.run returns.
         UIHook.run( UIHook.getComponent( e ), "ScriptDlg.NewAction", op, UIHook.IN_CALLER );
         assert( newScript[0] != null );
         getList().updateModelView( d_mgr );
         getList().select( newScript[0] );
         // Clears the flag so the freshly selected script does not count as holding unsaved edits.
         d_editor.getEditorPanel().setModified( false );
         updateActions();
      }
   }

   /**
    * Adds a new script object with the specified properties.
    * Modifies the MerlinData object as well as indicating the modification in Undo.
    * @param td
    * @param scriptName
    * @return new script object.
    */
   public static ScriptObj addScript( MerlinData td, final String scriptName )
   {
      // Undo.end sits in finally so the undo step closes even if adding throws. The script goes at
      // the end of customScripts, at an index equal to the current member count: with 3 members it
      // lands at index 3. A null scriptName is passed unchanged to setName.
      Undo.begin( intl( "New Custom Script" ) );
      ScriptObj s;
      try
      {
         s = new ScriptObj();
         s.setName( scriptName );
         AddObject.add(
            td, td.customScripts, td.customScripts.getMembers().size(), new ScriptObj[] { s } );
      }
      finally
      {
         Undo.end( td );
      }
      return s;
   }

}
