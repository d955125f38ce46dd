/*
 * Checks on the event thread that a floor combo box follows the data's floor list, that choosing
 * an item makes that floor active, and that a single undo restores both the active floor and the
 * item shown.
 */
package merlin.mv;

import static org.junit.Assert.assertSame;

import javax.swing.SwingUtilities;

import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.gui.FloorComboBox;

import org.junit.Test;

public class FloorComboBoxTest
{
	@Test
	public void choosingAFloorMakesItActiveAsOneUndoStep() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			MerlinData md = new MerlinData(false);
			Floor ground = md.floors.getActive();
			FloorComboBox cb = new FloorComboBox(md);
			Floor upper = new Floor("Upper");
			md.floors.add(upper);
			// the new floor is listed, the active one still shown
			assertSame(upper, cb.getItemAt(1));
			assertSame(ground, cb.getSelectedItem());

			cb.setSelectedItem(upper);
			assertSame(upper, md.floors.getActive());

			Undo.undo(md);
			assertSame(ground, md.floors.getActive());
			assertSame(ground, cb.getSelectedItem());
		});
	}
}
