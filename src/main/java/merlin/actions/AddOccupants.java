package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;

/**
 * Model menu and context menu: adds occupants to the selected rooms, a number per room or a density
 * (per m²) of their area, of a chosen profile and behaviour, at random points where they overlap no
 * occupant and no wall, as one undo step.
 */
public class AddOccupants extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new AddOccupants(), Intl.intl("Add &Occupants...,-,Add occupants to the selected rooms"));

	/** Random points tried for each occupant before giving up. */
	private static final int TRIES = 200;

	private AddOccupants()
	{
		SelectionObserver.enableOnSelected(this, EgressRoom.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		List<EgressRoom> rooms = new ArrayList<>(data.selection.getDeepSelected(EgressRoom.class));
		Object[] in = data.ui(() -> {
			guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("Add Occupants"), 9);
			GridBagHelper h = new GridBagHelper(dlg.getDialogPane());
			JRadioButton byCount = new JRadioButton(Intl.intl("Number per room:"), true), byDensity = new JRadioButton(Intl.intl("Density (per m²):"));
			ButtonGroup bg = new ButtonGroup();
			bg.add(byCount);
			bg.add(byDensity);
			guiTextField count = new guiTextField(), density = new guiTextField();
			count.setText("10");
			density.setText("0.5");
			guiComboBox<OccProfile> profile = new guiComboBox<>(new ArrayList<>(data.profiles.flatten(OccProfile.class)));
			guiComboBox<Behavior> behavior = new guiComboBox<>(new ArrayList<>(data.behaviors.flatten(Behavior.class)));
			h.addRow(byCount, count);
			h.addRow(byDensity, density);
			h.addRow(Intl.intl("Profile:"), profile);
			h.addRow(Intl.intl("Behavior:"), behavior);
			h.finalizeRows();
			if (dlg.doModal() != 1)
				return null;
			return new Object[] { byCount.isSelected() ? count.getText() : null, density.getText(), profile.getSelectedItem(), behavior.getSelectedItem() };
		});
		if (in == null || in[2] == null || in[3] == null)
			return;
		try
		{
			if (in[0] != null)
				add(data, rooms, Integer.parseInt(((String) in[0]).trim()), -1, (OccProfile) in[2], (Behavior) in[3], new Random());
			else
				add(data, rooms, 0, Double.parseDouble(((String) in[1]).trim()), (OccProfile) in[2], (Behavior) in[3], new Random());
		}
		catch (NumberFormatException e)
		{
			data.ui(() -> guiDialog.showInvalidEntryMessage(app.getMainFrame(), Intl.intl("Enter a number.")));
		}
	}

	/**
	 * Adds count occupants to each room (density &gt;= 0: density times the room's area instead), as one
	 * undo step, and selects them. Returns them; a room too full for more gets fewer.
	 */
	public static List<EgressAgent> add(MerlinData data, Collection<EgressRoom> rooms, int count, double density, OccProfile profile, Behavior behavior, Random rand)
	{
		List<EgressAgent> ans = new ArrayList<>();
		data.beginWrite();
		try
		{
			Undo.begin(Intl.intl("Add Occupants"));
			try
			{
				Undo.insertUndoEntry_delete(data, data.agents, null);
				for (EgressRoom r : rooms)
				{
					double area = r.getModel().getFaces().stream().mapToDouble(Face::getArea).sum();
					int n = density >= 0 ? (int) Math.round(density * area) : count;
					for (int i = 0; i < n; i++)
					{
						EgressAgent a = place(data, r, profile, behavior, rand);
						if (a == null)
							break;
						data.agents.add(a);
						ans.add(a);
					}
				}
			}
			finally
			{
				Undo.end(data);
			}
			data.selection.set(ans);
		}
		finally
		{
			data.endWrite();
		}
		return ans;
	}

	/** A new occupant at a free random point of the room, or null when none is found. */
	private static EgressAgent place(MerlinData data, EgressRoom room, OccProfile profile, Behavior behavior, Random rand)
	{
		EgressAgent a = new EgressAgent(new OccProfile(profile), behavior, rand.nextLong());
		OccLocation loc = findFree(data, room, a.getProfile(), a.getAngle().getValue(Geometry.ANGLE_UNIT), rand);
		if (loc == null)
			return null;
		a.setName(data.occNameGen.nextName(false));
		a.setLocation(loc);
		return a;
	}

	/**
	 * A random point of the room (faces picked by area) where an occupant of the profile, turned by
	 * angle (radians), overlaps no occupant and no wall and the profile may stand; null when none is found.
	 */
	static OccLocation findFree(MerlinData data, EgressRoom room, OccProfile profile, double angle, Random rand)
	{
		List<Face> faces = new ArrayList<>(room.getModel().getFaces());
		double area = faces.stream().mapToDouble(Face::getArea).sum();
		@SuppressWarnings("unchecked")
		UnitDouble width = ((ICurve<UnitDouble>) profile.getProperty(OccProfile.PROP_DIAMETER)).getMax();
		for (int t = 0; t < TRIES && area > 0; t++)
		{
			double pick = rand.nextDouble() * area;
			Face f = faces.get(faces.size() - 1);
			for (Face c : faces)
				if ((pick -= c.getArea()) <= 0)
				{
					f = c;
					break;
				}
			Point3d p = room.getModel().findRandomPointInFace(f, rand);
			OccLocation loc = data.findValidOccLocation(profile.getProperty(OccProfile.PROP_SHAPE), p, width, angle, 8,
							r -> r == room && EgressAgent.getRoomFilter(profile).test(r));
			if (loc.room == room && !loc.isOverlappingAgents() && !loc.overlapsWalls && !loc.failsFilter)
				return loc;
		}
		return null;
	}
}
