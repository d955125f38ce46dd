/*
 * On the Swing event thread, a non-nullable editor given null shows the property's default. A
 * LinearEditor's table edits rebuild its function, and a point whose x is not above the x of the
 * point before it leaves no value and fails validation.
 */
package merlin.gui.value;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import merlin.data.egress.agents.OccProfile;
import merlin.data.value.IFunction1d;

/** The function editor: the default in place of no function, and the points it accepts. */
public class FunctionEditorTest
{
	/**
	 * A depth-first search that returns the first JTable found under c, or null if there is none.
	 */
	private static JTable table(Container c)
	{
		for (Component k : c.getComponents())
		{
			JTable t = k instanceof JTable ? (JTable) k : k instanceof Container ? table((Container) k) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	@Test
	public void noFunctionShowsTheDefaultAndPointsMustIncreaseInX() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			IValEditor<IFunction1d> ed = Function1dEditorFactory.nonNullable(OccProfile.PROP_FUNDAMENTAL, false, () -> null, 7);
			ed.setValue(null);
			assertEquals(OccProfile.PROP_FUNDAMENTAL.defVal, ed.getValue());

			Function1dEditorFactory.LinearEditor lin = new Function1dEditorFactory.LinearEditor(false);
			lin.setValue(new IFunction1d.Linear(new double[] { 0, 1 }, new double[] { 1, 0.5 }));
			JTable t = table(lin);
			// Row 1, column 1 is the second point's y, so 0.5 becomes 2 as the next assertion
			// shows.
			t.getModel().setValueAt(2.0, 1, 1);
			assertEquals(new IFunction1d.Linear(new double[] { 0, 1 }, new double[] { 1, 2 }), lin.getValue());
			// Setting the second point's x to 0 makes it equal the first point's x, so the x
			// values no longer increase.
			t.getModel().setValueAt(0.0, 1, 0);
			assertNull(lin.getValue());
			assertFalse(lin.validateData(false, false));
		});
	}
}
