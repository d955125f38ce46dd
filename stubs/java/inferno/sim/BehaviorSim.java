// Replacement for the simulator's data model type BehaviorSim: written from its callers.
package inferno.sim;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.IGoal;

/**
 * A behaviour: a named, coloured list of goals, some of which may switch to other behaviours.
 */
public class BehaviorSim implements Iterable<IGoal>
{
	public final String name;
	public final Color color;
	public final List<IGoal> goals = new ArrayList<>();

	public BehaviorSim(String name, Color color)
	{
		this.name = name;
		this.color = color;
	}

	@Override
	public Iterator<IGoal> iterator()
	{
		return goals.iterator();
	}

	public int size()
	{
		return goals.size();
	}

	/** Adds every behaviour reachable through change-behaviour goals (the set also guards against cycles). */
	public void getReferencedBehaviors(Set<BehaviorSim> out)
	{
		for (IGoal g : goals)
			if (g instanceof ChangeBehaviorGoal)
				for (BehaviorSim b : ((ChangeBehaviorGoal) g).getBehaviorUrn().getWeights().keySet())
					if (out.add(b))
						b.getReferencedBehaviors(out);
	}

	/** The goals of this behaviour and of every behaviour it may switch to. */
	public Collection<IGoal> deepFlatten()
	{
		Set<BehaviorSim> all = new LinkedHashSet<>();
		all.add(this);
		getReferencedBehaviors(all);
		List<IGoal> ans = new ArrayList<>();
		all.forEach(b -> ans.addAll(b.goals));
		return ans;
	}

	/** The goals of the given class among {@link #deepFlatten()}. */
	public <T> Iterable<T> deepFlatten(Class<T> cls)
	{
		List<T> ans = new ArrayList<>();
		for (IGoal g : deepFlatten())
			if (cls.isInstance(g))
				ans.add(cls.cast(g));
		return ans;
	}
}
