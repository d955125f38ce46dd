package merlin.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;

/** An editor of one value of type T; a change of the value fires the property "value" on its component. */
public interface IValEditor<T>
{
	String VALUE = "value";

	/** Lays out the editor's fields. */
	void add(GridBagHelper gbl);

	Class<T> getType();

	JComponent getComponent();

	T getValue();

	void setValue(T value);

	default void addValueListener(PropertyChangeListener l)
	{
		getComponent().addPropertyChangeListener(VALUE, l);
	}

	default void removeValueListener(PropertyChangeListener l)
	{
		getComponent().removePropertyChangeListener(VALUE, l);
	}
}
