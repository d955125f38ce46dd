package merlin.data.egress.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import merlin.data.IRestorable;
import merlin.data.MerlinData;

public class BehaviorRootUndoTest
{
	@Test
	public void undoThroughIRestorableKeepsDefaultAndNoChange()
	{
		MerlinData md = new MerlinData(false);
		IRestorable undoable = md.behaviors; // undo reaches the root only as an IRestorable
		Behavior noChange = md.behaviors.NO_CHANGE;
		md.behaviors.clear();
		Object emptySnapshot = undoable.getRestoreObj();

		md.behaviors.add(new Behavior("Later"));
		md.behaviors.NO_CHANGE = new Behavior("Other");
		undoable.restoreFrom(emptySnapshot);

		// a restored root is never left empty: the default behaviour comes back
		assertEquals(1, md.behaviors.getMembers().size());
		assertEquals("Goto Any Exit", md.behaviors.getMembers().iterator().next().getName());
		assertSame(noChange, md.behaviors.NO_CHANGE);
	}
}
