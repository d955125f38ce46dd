/*
 * Checks how a Behavior samples its delay and how its reachability queries follow ChangeBehavior
 * targets. The helpers build a ChangeBehavior whose urn weighs its targets equally, and a Wait
 * whose time is uniform between zero and a given number of seconds. The tests build small graphs
 * (a branch, a diamond, a two-node cycle and a direct link) and check the set of referenced
 * behaviours, the some-paths and all-paths queries, terminality and flattening.
 */
package merlin.data.egress.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.junit.Test;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.UrnUtil;

public class BehaviorTest
{
	/**
	 * Each of n targets gets weight 1/n, so two targets get 0.5 each. The LinkedHashMap keeps the
	 * targets in the order given.
	 */
	private static ChangeBehavior changeTo(Behavior... targets)
	{
		Map<Behavior, Double> w = new LinkedHashMap<>();
		for (Behavior b : targets)
			w.put(b, 1.0 / targets.length);
		return new ChangeBehavior(UrnUtil.newUrn(w));
	}

	private static Wait waitFor(double s)
	{
		return new Wait(new UniformCurve(new UnitDouble(0, SI.SECOND), new UnitDouble(s, SI.SECOND)));
	}

	@Test
	public void delayDependsOnlyOnTheRunId()
	{
		Behavior b = new Behavior("b", new UniformCurve(new UnitDouble(0, SI.SECOND), new UnitDouble(100, SI.SECOND)));
		Random r = new Random(1);
		// The delay for run id 42 comes out the same whichever Random is passed and however far
		// that Random has been advanced, while run id 43 gives a different value.
		UnitDouble first = b.getDelayVal(r, 42);
		r.nextDouble();
		assertEquals(first, b.getDelayVal(new Random(7), 42));
		assertEquals(first, b.getDelayVal(r, 42));
		assertNotEquals(first, b.getDelayVal(r, 43));
	}

	@Test
	public void reachabilityFollowsChangeBehaviorTargets()
	{
		Behavior exit = new Behavior("exit", new GotoExits());
		Behavior idle = new Behavior("idle", waitFor(5));
		Behavior start = new Behavior("start", waitFor(10));
		start.add(changeTo(exit, idle));

		Set<Behavior> referenced = new IdentityHashSet<>();
		// The set holds only the two targets, not start itself. It compares by identity, so two
		// distinct behaviours count separately.
		start.getReferencedBehaviors(referenced);
		assertEquals(2, referenced.size());
		assertTrue(referenced.contains(exit) && referenced.contains(idle));
		// The exit branch reaches a GotoExits, but the idle branch ends in a wait, so only some
		// paths contain one.
		assertTrue(start.somePathsContain(GotoExits.class));
		assertFalse(start.allPathsContain(GotoExits.class));
		assertFalse(start.isTerminal());

		idle.add(changeTo(exit));
		// two paths now reach "exit": in all-paths mode a behavior reached twice fails
		assertFalse(start.allPathsContain(GotoExits.class));

		Behavior loop = new Behavior("loop", waitFor(1));
		Behavior back = new Behavior("back", changeTo(loop));
		loop.add(changeTo(back));
		// loop and back reach only each other, so neither query finds a GotoExits, while
		// flattening finds both ChangeBehavior instances, one in each behaviour.
		assertFalse(loop.allPathsContain(GotoExits.class));
		assertFalse(loop.somePathsContain(GotoExits.class));
		assertEquals(2, loop.deepFlatten(ChangeBehavior.class).size());

		Behavior direct = new Behavior("direct", changeTo(exit));
		// A single target whose behaviour holds a GotoExits, reached only once, satisfies the
		// all-paths query.
		assertTrue(direct.allPathsContain(GotoExits.class));
	}
}
