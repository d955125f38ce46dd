// Replacement for the maker's Swing widget library type Modifiable: written from its callers.
package thunderheadeng.gui;

/** Something that knows whether it was edited since it was last marked unmodified. */
public interface Modifiable
{
	boolean isModified();

	void setModified(boolean modified);
}
