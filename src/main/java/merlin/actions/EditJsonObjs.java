/*
 * Edits the model's JSON objects in a manager dialog: JsonDlg lists the JsonObj objects under
 * data.json through a CompositeManager and offers new, rename and delete actions, while JsonEditor
 * shows the chosen object's text with JSON highlighting. Text the json-simple parser rejects fails
 * validation, and commit stores the text on the object as one undo step while holding the model's
 * write lock.
 */
package merlin.actions;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JFrame;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.gui.ManagerDlg;
import merlin.gui.NewActionListener;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

/**
 * Model > Edit JSON Objects (with -Ddev): the model's generic JSON objects, written to the simulator
 * input as they are; each must be valid JSON.
 */
public class EditJsonObjs extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new EditJsonObjs(), Intl.intl("Edit &JSON Objects...,-,Edit the model's JSON objects"), UIHook.ON_UI_THREAD);

	/**
	 * One generator for every dialog opened, used by the New action to name new objects.
	 */
	private static final MerlinData.NameGen NAME_GEN = new MerlinData.NameGen("JSON Object ");

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		JsonDlg dlg = new JsonDlg(app.getMainFrame());
		// The dialog's own action array is passed back into init, so d_actions is already built by
		// its field initialiser when this runs.
		dlg.init(data, new EditObjects.CompositeManager<>(data.json, JsonObj.class), new JsonEditor(), dlg.d_actions);
		dlg.doModal();
	}

	@SuppressWarnings("serial")
	private static class JsonDlg extends ManagerDlg<JsonObj, ManagerDlg.IManager<JsonObj>>
	{
		/**
		 * New objects start as the empty JSON object "{}", so they pass validation at once.
		 */
		final Action[] d_actions = { newAction(new NewActionListener<>(new NewObject<>(JsonObj.class, d -> d.json, d -> NAME_GEN, null,
						Intl.intl("New JSON Object"), NamedMerlinObj.NAME, MerlinData.Group.class, d -> new JsonObj(null, "{}")))),
			new RenameAction(NamedMerlinObj.NAME, Intl.intl("New JSON Object"), d -> d.json), new DeleteAction() };

		JsonDlg(JFrame owner)
		{
			super(owner, Intl.intl("Edit JSON Objects"), JsonObj.class);
		}
	}

	/** The object's JSON text; it must parse before it is committed (as one undo step). */
	@SuppressWarnings("serial")
	public static class JsonEditor extends guiPanel implements IEditor<JsonObj>
	{
		private final RSyntaxTextArea d_text = new RSyntaxTextArea(20, 60);

		public JsonEditor()
		{
			d_text.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JSON);
			d_text.getDocument().addDocumentListener(d_comm);
			add(new RTextScrollPane(d_text), BorderLayout.CENTER);
		}

		@Override
		public JsonObj preview(JsonObj obj)
		{
			return obj;
		}

		@Override
		public guiPanel getEditorPanel()
		{
			return this;
		}

		@Override
		public void init(JsonObj obj)
		{
			d_text.setText(obj.getJson());
			// Setting the text fires the document listener, so the modified flag is cleared after
			// it.
			setModified(false);
		}

		@Override
		public boolean validateData(boolean showErr, boolean focus)
		{
			try
			{
				// The parse only checks the text; its result is discarded and commit stores the
				// raw text.
				new JSONParser().parse(d_text.getText());
				return true;
			}
			catch (ParseException ex)
			{
				if (showErr)
					guiDialog.showInvalidEntryMessage(this, Intl.intl("Invalid JSON: ") + ex);
				return false;
			}
		}

		@Override
		public JsonObj commit(JsonObj obj)
		{
			MerlinData data = (MerlinData) obj.getDomain();
			data.beginWrite();
			Undo.begin(Intl.intl("Edit JSON Object"));
			try
			{
				// The object's state is recorded before setJson so that undo brings back the
				// previous text.
				Undo.insertUndoEntry_restore(data, obj);
				obj.setJson(d_text.getText());
			}
			finally
			{
				Undo.end(data);
				data.endWrite();
			}
			setModified(false);
			return obj;
		}
	}
}
