package merlin.gui.value;

import java.awt.ItemSelectable;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;

/**
 * An editor panel that holds a value of type T: setValue stores it and loads it into the fields; an edit in
 * a registered field saves the fields into the held value and fires "value".
 */
@SuppressWarnings("serial")
public abstract class AValEditor<T> extends guiPanel implements IValEditor<T>
{
	private final Class<T> d_type;
	private T d_value;
	private boolean d_loading;

	/** type: the class of the values (a raw class stands for its parameterized forms). */
	@SuppressWarnings("unchecked")
	public AValEditor(Class<? super T> type)
	{
		d_type = (Class<T>) type;
	}

	protected abstract T saveValue();

	protected abstract void loadValue(T value);

	@Override
	public Class<T> getType()
	{
		return d_type;
	}

	@Override
	public JComponent getComponent()
	{
		return this;
	}

	@Override
	public T getValue()
	{
		return d_value;
	}

	/** Holds the value, shows it in the fields and tells the value listeners. */
	@Override
	public void setValue(T value)
	{
		T old = d_value;
		d_value = value;
		d_loading = true;
		try
		{
			loadValue(value);
		}
		finally
		{
			d_loading = false;
		}
		firePropertyChange(new PropertyChangeEvent(this, VALUE, old, value));
	}

	/** Holds the value of the fields and tells the value listeners. */
	protected void updateValue()
	{
		T old = d_value;
		d_value = saveValue();
		setModified(true);
		firePropertyChange(new PropertyChangeEvent(this, VALUE, old, d_value));
	}

	private void firePropertyChange(PropertyChangeEvent e)
	{
		for (var l : getPropertyChangeListeners(VALUE))
			l.propertyChange(e);
	}

	/** Makes an edit of the field (a text field, button, table, value editor or panel firing "value") update the value; returns it. */
	protected <E> E registerEd(E ed)
	{
		Runnable u = () -> {
			if (!d_loading)
				updateValue();
		};
		if (ed instanceof IValEditor)
			((IValEditor<?>) ed).addValueListener(e -> u.run());
		else if (ed instanceof JTextComponent)
			((JTextComponent) ed).getDocument().addDocumentListener(new DocumentListener()
			{
				public void insertUpdate(javax.swing.event.DocumentEvent e)
				{
					u.run();
				}

				public void removeUpdate(javax.swing.event.DocumentEvent e)
				{
					u.run();
				}

				public void changedUpdate(javax.swing.event.DocumentEvent e)
				{
					u.run();
				}
			});
		else if (ed instanceof javax.swing.JTable)
			((javax.swing.JTable) ed).getModel().addTableModelListener(e -> u.run());
		else if (ed instanceof ItemSelectable)
			((ItemSelectable) ed).addItemListener(e -> u.run());
		else if (ed instanceof JComponent)
			((JComponent) ed).addPropertyChangeListener(VALUE, e -> u.run());
		return ed;
	}

	@Override
	public abstract void add(GridBagHelper gbl);
}
