package merlin.gui.value;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiDialog;

/** Shows its value as a button (text from the formatter); the button opens a dialog with a fresh editor of the value. */
@SuppressWarnings("serial")
public class PopupValEditor<T> extends AValEditor<T>
{
	public enum Mode
	{
		BUTTON
	}

	private final String d_title;
	private final Supplier<? extends IValEditor<T>> d_editor;
	private final Function<T, String> d_format;
	private final HTMLBtn d_btn = new HTMLBtn("");

	public PopupValEditor(Mode mode, Class<T> type, String title, Supplier<? extends IValEditor<T>> editor, Function<T, String> format)
	{
		super(type);
		d_title = title;
		d_editor = editor;
		d_format = format;
		d_btn.addActionListener(e -> editValue());
		new GridBagHelper(this, false).addRow(d_btn, 1.0);
	}

	/** Opens the dialog on the value; OK keeps the edited value (and tells the listeners) and returns true. */
	public boolean editValue()
	{
		IValEditor<T> ed = d_editor.get();
		ed.setValue(getValue());
		guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_title, 9);
		dlg.getDialogPane().add(ed.getComponent());
		dlg.pack();
		if (dlg.doModal() != 1)
			return false;
		setValue(ed.getValue());
		setModified(true);
		return true;
	}

	@Override
	protected T saveValue()
	{
		return getValue();
	}

	@Override
	protected void loadValue(T value)
	{
		d_btn.setText(value == null ? "" : d_format.apply(value));
	}

	@Override
	public void add(GridBagHelper gbl)
	{
		gbl.add(d_btn, GridBagHelper.Fill.HORIZONTAL);
	}
}
