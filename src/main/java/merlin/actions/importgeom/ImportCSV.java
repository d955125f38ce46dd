/*
 * Reads occupant positions line by line into agents placed in the current model's rooms. Each
 * agent goes to the model's agents composite through the result's additionalObjs. The root
 * composite, named after the file, stays empty. Warnings go to the report in the options, and a
 * line that cannot be parsed stops the read with an IOException.
 */
package merlin.actions.importgeom;

import static merlin.Intl.intl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Imports occupants from a CSV file of positions: one occupant per line "x,y,z[,name]" in the
 * model's length unit, with the first profile and behaviour, in the room holding the point. A
 * first line that is not a position is taken as a header; a point in no room is reported and
 * skipped.
 */
public class ImportCSV implements IImporter
{
	@Override
	public String[] getFileFilters()
	{
		return new String[] {"csv", intl("Occupant Positions")};
	}

	@Override
	public Result read(MerlinApp app, String filename, IPropertySet props) throws IOException
	{
		// Rooms are needed to place occupants, so a new, empty model is refused.
		if (props.get(ImportOptions.NEW_MODEL))
			throw new IOException(intl("Occupants are placed in the current model's rooms: import them into the current model."));
		MerlinData md = props.get(ImportOptions.MD);
		WarningReport warnings = props.get(CadImportUI.WARNINGS);
		// At least one profile must exist, or next() throws. The behaviour is null when the model
		// has none.
		OccProfile profile = md.profiles.flatten(OccProfile.class).iterator().next();
		Behavior behavior = md.behaviors.flatten(Behavior.class).stream().findFirst().orElse(null);
		Result result = new Result(new GeomComposite(new File(filename).getName()));
		int lineNo = 0;
		try (BufferedReader in = Files.newBufferedReader(new File(filename).toPath()))
		{
			for (String line; (line = in.readLine()) != null; )
			{
				lineNo++;
				if (line.isBlank())
					continue;
				// Fewer than three fields makes the t[2] index throw; that is caught below like a
				// bad number.
				String[] t = line.split(",");
				Point3d p;
				try
				{
					p = new Point3d(Double.parseDouble(t[0].trim()), Double.parseDouble(t[1].trim()), Double.parseDouble(t[2].trim()));
				}
				catch (RuntimeException e)
				{
					if (lineNo == 1)
						continue;
					throw new IOException(String.format(intl("Line %d is not x,y,z: %s"), lineNo, line));
				}
				// The first room in the floors tree that holds the point wins.
				EgressRoom room = md.floors.flatten(EgressRoom.class).stream().filter(r -> r.isWalkable(p)).findFirst().orElse(null);
				if (room == null)
				{
					warnings.add(Warning.GEOMETRY, String.format(intl("Line %d: (%s) is not in a room."), lineNo, line));
					continue;
				}
				// Each agent gets its own copy of the profile and a new seed.
				EgressAgent a = new EgressAgent(new OccProfile(profile), behavior, OccProfile.newSeed());
				a.setName(t.length > 3 && !t[3].isBlank() ? t[3].trim() : md.occNameGen.nextName(false));
				a.setLocation(new OccLocation(room, List.of(), false, false, p));
				result.additionalObjs.add(new Pair<>(md.agents, a));
			}
		}
		return result;
	}
}
