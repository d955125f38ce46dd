/*
 * Checks the recent-files list. It must follow the model's filename through MODIFIED_CHANGED
 * events, put the newest entry first with no duplicates, and stop at MAX entries. It must also
 * survive a store into TeciProps followed by init.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import merlin.data.MerlinData;

import thunderheadeng.util.TeciProps;

public class RecentFilesActionTest
{
	@Test
	public void theModelsFileGoesFirstOnceAndTheListIsCapped()
	{
		MerlinData md = new MerlinData(false);
		RecentFilesAction rf = new RecentFilesAction(md);
		for (String f : new String[] { "a.pth", "b.pth", "a.pth" })
		{
			md.filename = f;
			// Firing this event is what makes rf record md.filename. The sequence a, b, a leaves a
			// first and b second, with no second copy of a.
			md.getEvents().changed(md, MerlinData.MODIFIED_CHANGED);
		}
		assertEquals(List.of("a.pth", "b.pth"), rf.getFiles());
		for (int i = 0; i < RecentFilesAction.MAX; i++)
			rf.add(i + ".pth");
		assertEquals(RecentFilesAction.MAX, rf.getFiles().size());
		// After MAX further adds, the last one added, (MAX-1).pth, comes first, and a.pth and
		// b.pth have been pushed out.
		assertEquals((RecentFilesAction.MAX - 1) + ".pth", rf.getFiles().get(0));
	}

	@Test
	public void theListIsKeptInThePreferences()
	{
		TeciProps props = new TeciProps();
		RecentFilesAction rf = new RecentFilesAction(new MerlinData(false));
		rf.add("a.pth");
		rf.add("b.pth");
		rf.store(props);
		RecentFilesAction back = new RecentFilesAction(new MerlinData(false));
		back.init(props);
		assertEquals(List.of("b.pth", "a.pth"), back.getFiles());

		back.init(new TeciProps());
		back.add("c.pth");
		// Storing a one-entry list over the stored two-entry list must leave only c.pth when the
		// list is read back.
		back.store(props); // a shorter list leaves no stale entry
		rf.init(props);
		assertEquals(List.of("c.pth"), rf.getFiles());
	}
}
