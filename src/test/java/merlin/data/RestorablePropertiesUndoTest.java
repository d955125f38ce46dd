/*
 * Checks that a snapshot from getRestoreObj brings back earlier values, removes keys defined after
 * it, and still works for a second restore after later edits.
 */
package merlin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import thunderheadeng.util.IPropertySet.Prop;

public class RestorablePropertiesUndoTest
{
	/**
	 * The defaults 1.0 and "none" differ from every value the asserts expect.
	 */
	private static final Prop<Double> WIDTH = new Prop<>("test.width", 1.0);
	private static final Prop<String> LABEL = new Prop<>("test.label", "none");

	@Test
	public void restoreBringsBackTheSnapshotAndDropsLaterKeys()
	{
		MerlinData md = new MerlinData(false);
		RestorableProperties props = md.actionProps;
		props.set(WIDTH, 2.0);
		Object snapshot = props.getRestoreObj();

		props.set(WIDTH, 5.0);
		props.set(LABEL, "edited");
		props.restoreFrom(snapshot);

		assertEquals(2.0, props.get(WIDTH), 0);
		// LABEL was set only after the snapshot, so the restore leaves it undefined, not merely at
		// its default.
		assertFalse(props.isDefined(LABEL));
		// the snapshot is a copy: editing after the restore leaves it alone
		props.set(WIDTH, 7.0);
		props.restoreFrom(snapshot);
		assertEquals(2.0, props.get(WIDTH), 0);
	}
}
