package merlin.actions;

import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

/**
 * Context menu: gives the selected occupants new random seeds, so the values drawn from their profiles'
 * distributions change, as one undo step.
 */
public class NewAgentSeeds extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new NewAgentSeeds(), Intl.intl("New Random &Seeds,-,Give the selected occupants new random seeds"));

	private NewAgentSeeds()
	{
		SelectionObserver.enableOnSelected(this, EgressAgent.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		List<EgressAgent> agents = List.copyOf(data.selection.getDeepSelected(EgressAgent.class));
		EnableAction.edit(data, Intl.intl("New Random Seeds"), agents, () -> agents.forEach(a -> a.setSeed(OccProfile.newSeed())));
	}
}
