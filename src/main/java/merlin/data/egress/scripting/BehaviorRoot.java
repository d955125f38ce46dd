/*
 * Keeps the tree of behaviors: members are Behaviors or nested BehaviorRoot groups made by
 * newGroup, plus a NO_CHANGE behavior that is held in a field rather than added as a member. The
 * unnamed constructor and reset seed the list with a default "Goto Any Exit" behavior, and
 * restoreFrom adds it back when a restore leaves the root empty.
 */
package merlin.data.egress.scripting;

import java.util.Random;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.util.MerlinUtil;

import thunderheadeng.util.TypeFilter;

public class BehaviorRoot extends GeomComposite<Behavior> {

    private static final long serialVersionUID = 1L;
    public Behavior NO_CHANGE;

    public BehaviorRoot() {
        this(Intl.intl("Behaviors"));
        // Only the unnamed constructor adds the default; the named one, which newGroup uses for
        // sub-groups, starts empty.
        addDefault();
    }

    public BehaviorRoot(final String name) {
        super(name);
        initNoChangeBehavior();
    }

    public void addDefault() {
        final Behavior defaultBeh = new Behavior(Intl.intl("Goto Any Exit"), new GotoExits());
        // A fixed seed gives the default behavior the same color every time it is created.
        defaultBeh.setColor(MerlinUtil.newRandomOccColor(new Random(4930185321171587L)));
        add(defaultBeh);
    }

    private void initNoChangeBehavior() {
        NO_CHANGE = new Behavior(Intl.intl("No Change") );
        NO_CHANGE.setColor(MerlinUtil.newRandomOccColor(new Random(38529902911L) ) );
    }

    @Override
    public void restoreFrom(final Object o) {
        if (!(o instanceof BehaviorRoot rootCopy))
            return;
        super.restoreFrom(rootCopy);
        if (isEmpty())
            addDefault();
        // NO_CHANGE is shared by reference with the restored copy rather than rebuilt.
        NO_CHANGE = rootCopy.NO_CHANGE;
        if (NO_CHANGE == null)
            initNoChangeBehavior();
    }

    private static final Predicate<ICompElement> s_filter = new TypeFilter(Behavior.class, BehaviorRoot.class);
    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(final String name) {
        return new BehaviorRoot(name);
    }

    public void reset() {
        pauseUpdates();
        clear();
        addDefault();
        resumeUpdates();
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("Behavior Group");
    }

}
