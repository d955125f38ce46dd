package merlin.data.egress.scripting;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/** A named sequence of {@link IBehaviorAction}s with an initial delay and a display color.
 *  Only elements implementing {@link IBehaviorAction} are accepted.
 */
public class Behavior extends GeomComposite<IBehaviorAction> {

    private static final long serialVersionUID = 1L;

    public static final Object /*@nonNull*/ PROP_INI_DELAY = "Behavior.INI_DELAY";
    public static final Set<Object> /*@nonNull*/ PROP_TYPES = Sets.appendLHS(GeomComposite.PROP_TYPES,
            PROP_INI_DELAY, MerlinData.COLOR);
    /**
     * Mixed into the run ID before seeding, so each run ID gets its own delay sample. Changing
     * this constant changes every delay drawn for a given run ID.
     */
    private static final long s_delaySeed = 0xfab88cc8dfa9L;

    private IDistributedVal<UnitDouble> d_initialDelay;
    private Color d_color;

    public Behavior(final String name) {
        this(name, new ConstantCurve(new UnitDouble(0.0, SI.SECOND)));
    }

    public Behavior(final String name, final IDistributedVal<UnitDouble> delayVal) {
        super(name);
        d_initialDelay = delayVal;
        d_color = MerlinUtil.newRandomOccColor();
    }

    /** Creates a Behavior with an initial delay of 0.
     */
    public Behavior(final String name, final IBehaviorAction first) {
        this(name);
        add(first);
    }

    /** Creates a Behavior with the specified initial delay.
     */
    public Behavior(final String name, final IDistributedVal<UnitDouble> delayVal, final IBehaviorAction first) {
        this(name, delayVal);
        add(first);
    }

    /** Creates a new Behavior using the same initial delay as the given template.
     *  Each action of the template is cloned before being added.
     */
    public Behavior(final String name, final Behavior template) {
        // The template's delay distribution is passed by reference, so both behaviors share it.
        // Only the actions are cloned.
        this(name, template.d_initialDelay);
        for (ICompElement element : template.getMembers()) {
            // Members that are not actions are still passed to add, which drops them.
            if (element instanceof IBehaviorAction)
                element = (IBehaviorAction)((IBehaviorAction)element).clone();
            add(element);
        }
    }

    /**
     * Older serialized behaviors may have no color, so one is assigned here after reading.
     */
    private void readObject( final ObjectInputStream ois ) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        if (d_color == null)
            d_color = MerlinUtil.newRandomOccColor();
    }

    private static final Predicate<ICompElement> s_filter = new TypeFilter(IBehaviorAction.class);
    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(final String name) {
        return null;
    }

    public void setColor(final Color _newVal) {
        if (d_color.equals(_newVal))
            return;
        d_color = _newVal;
        changedEvt(MerlinData.COLOR);
    }
    public Color getColor() { return d_color; }

    /** Returns the value of the random delay, seeded by the given run ID.
     */
    public UnitDouble getDelayVal(final Random r, final long runID) {
        // Reseeding throws away any earlier state in r. The sample then depends only on runID and
        // the distribution, so repeating a run ID repeats the delay.
        r.setSeed(runID^s_delaySeed);
        return d_initialDelay.getValue(r);
    }

    @Override
    public void restoreFrom(final Object restore_pt) {
        if ( !(restore_pt instanceof Behavior) )
            return;

        final Behavior bs = (Behavior)restore_pt;

        // Updates are paused so that restoring the members, delay and color is reported as one
        // change rather than several.
        pauseUpdates();
        super.restoreFrom(bs);
        // The delay and color are taken by reference from the restore point.
        d_initialDelay = bs.d_initialDelay;
        d_color = bs.d_color;
        resumeUpdates();
    }

    @Override
    public void add(final ICompElement child) {
        // Anything that is not an IBehaviorAction is ignored without an error, matching the
        // filter.
        if ( !(child instanceof IBehaviorAction) )
            return;
        super.add(child);
    }

    @Override
    public void addAll(final Collection<? extends ICompElement> c) {
        super.addAll( theUtil.filter(c, IBehaviorAction.class));
    }

    public IDistributedVal<UnitDouble> getInitialDelay() {
        return d_initialDelay;
    }

    public void setInitialDelay(final IDistributedVal<UnitDouble> initialDelay) {
        d_initialDelay = initialDelay;
        // Fires a general change event even when the value is unchanged, unlike setColor.
        changedEvt();
    }

    @Override
    public Set<Object> getPropTypes(final int propFlags) {
        return PROP_TYPES;
    }

    @Override
    public Object getProperty(final Object propID) {
        // Property IDs are compared by identity, so callers must pass these constants themselves,
        // not equal strings.
        if (propID == PROP_INI_DELAY)
            return getInitialDelay();
        else if (propID == MerlinData.COLOR)
            return getColor();
        return super.getProperty(propID);
    }

    @Override
    public <T> void setProperty(final Object propID, final T val) {
        if (propID == PROP_INI_DELAY)
            setInitialDelay((IDistributedVal<UnitDouble>) val);
        else if (propID == MerlinData.COLOR)
            setColor((Color)val);
        else
            super.setProperty(propID, val);
    }

    /** Returns true if this behavior contains at least one terminal action.
     */
    public boolean isTerminal() {
        return !flatten(IBehaviorAction.class, IBehaviorAction::isTerminal).isEmpty();
    }

    /**
     * The caller's set is both the output and the visited guard. A behavior already in it is not
     * expanded again, which stops reference cycles from recursing forever.
     */
    public void getReferencedBehaviors(final Set<Behavior> referenced) {
        for (ChangeBehavior child : flatten(ChangeBehavior.class))
            for (Behavior behavior : child.getAllTargetBehaviors()) {
                if (!referenced.contains(behavior)) {
                    referenced.add(behavior);
                    behavior.getReferencedBehaviors(referenced);
                }
            }
    }

    /** Unlike {@link #flatten(java.lang.Class)}, this method also flattens all sub-behaviors referenced by the all immediate and distant child behaviors.
     */
    public <T> Collection<T> deepFlatten(final Class<T> filterType) {
        final Collection<T> flatList = new LinkedIdentityHashSet<>();
        deepFlatten(filterType, flatList);
        return flatList;
    }
    /** Like {@link #deepFlatten(java.lang.Class)}, but requires a target collection.
     */
    public <T> void deepFlatten(final Class<T> filterType, final Collection<T> to) {
        // This behavior is added first so that a reference back to it is not expanded again. Each
        // behavior is flattened once, and the result set drops duplicates by identity while
        // keeping insertion order.
        final Set<Behavior> referenced = new IdentityHashSet<>();
        referenced.add(this);
        getReferencedBehaviors(referenced);
        referenced.forEach( b -> to.addAll(b.flatten(filterType)));
    }

    /** Returns true if each possible state/path through this behavior contains an element of the specified type. Delegates to {@link #pathsContain(java.lang.Class, merlin.data.egress.scripting.Behavior, boolean) }.
     *  Returns false if there is any path on which none of these objects are reached.
     *  This will return false also if any behavior is reached more than once, e.g. through an endless loop.
     */
    public <T> boolean allPathsContain(final Class<T> filterType) {
        return pathsContain(filterType, this, true);
    }
    /** Returns true if there is any possible state/path through this behavior containing an element of the specified type. Delegates to {@link #pathsContain(java.lang.Class, merlin.data.egress.scripting.Behavior, boolean) }.
     *  */
    public <T> boolean somePathsContain(final Class<T> filterType) {
        return pathsContain(filterType, this, false);
    }

    /** Checks each subsequent behavior, which could be selected by traversing this behavior's change-behavior targets,
     *  checking for the existence of an element of the specified type.
     *  @param allPaths -  if false, this method returns true when it finds a path containing the specified type. Else, a false return value says at least one of the possible paths does not contain it. */
    private static <T> boolean pathsContain(final Class<T> filterType, final Behavior behavior, final boolean allPaths) {
        // Depth-first walk over change-behavior targets using push and pop. "visited" holds
        // every behavior already visited.
        final Deque<Behavior> behaviors = new ArrayDeque<>();
        final Set<Behavior> visited = new HashSet<>();
        behaviors.add(behavior);

        while (!behaviors.isEmpty()) {
            final Behavior current = behaviors.pop();
            // In all-paths mode any revisit counts as failure, whether from a loop or from two
            // paths reaching the same behavior.
            if (visited.contains(current)) {
                if (allPaths)
                    return false;
            } else {
                visited.add(current);
                // A behavior that contains the type ends its path. Its own targets are not
                // explored.
                if ( !current.flatten(filterType).isEmpty() ) {
                    if (!allPaths)
                        return true;
                } else {
                    final Collection<ChangeBehavior> nextBehaviorBundles = current.flatten(ChangeBehavior.class);
                    // A behavior with neither the type nor any change-behavior is a path end that
                    // lacks the type.
                    if (nextBehaviorBundles.isEmpty()) {
                        if (allPaths)
                            return false;
                    } else {
                        for (ChangeBehavior bundle : nextBehaviorBundles) {
                            bundle.getAllTargetBehaviors().forEach(behaviors::push);
                        }
                    }
                }
            }
        }

        // In all-paths mode, reaching here means no path failed. In some-paths mode, it means no
        // path found the type.
        if (allPaths)
            return true;

        return false;
    }

}
