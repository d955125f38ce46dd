package merlin.actions;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

/**
 * Context menu: selects the occupants (of the selection, or all when it holds none) whose own profile
 * overrides a value of the library profile it comes from.
 */
public class SelectCustomOccs extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new SelectCustomOccs(), Intl.intl("Select C&ustom Occupants,-,Select the occupants with customised properties"));

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Collection<EgressAgent> agents = data.selection.isDeepEmpty(EgressAgent.class) ? data.agents.flatten(EgressAgent.class) : data.selection.getDeepSelected(EgressAgent.class);
		data.selection.set(agents.stream().filter(SelectCustomOccs::isCustom).toList());
	}

	public static boolean isCustom(EgressAgent a)
	{
		OccProfile p = a.getProfile(), parent = p.getProfParent();
		if (parent == null)
			return false;
		List<Object> props = p.getPropTypes(0).stream().filter(k -> k != NamedMerlinObj.NAME && k != OccProfile.PROP_NAME).toList();
		return props.stream().anyMatch(k -> !Objects.equals(p.getProperty(k), parent.getProperty(k)));
	}
}
