// Replacement for the maker's Swing widget library type IEditor: written from its callers.
package thunderheadeng.gui;

/** An editor panel for one object: init loads it, commit writes the edits back. */
public interface IEditor<T> extends Modifiable
{
	T preview(T obj);

	guiPanel getEditorPanel();

	void init(T obj);

	T commit(T obj);
}
