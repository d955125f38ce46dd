/*
 * Builds a small model on the active floor: two rooms joined by a door, plus a library profile, a
 * behaviour, an occupant and an imported floor slab. It writes the model with MerlinIO and reads
 * it into a new MerlinData. The two models are compared through a text dump of every tree. The
 * read model is then checked for kept references and for an occupant index that still works.
 * describe walks each root depth-first, writing each object's class and properties, bounds for
 * rooms and imported geometry, and location and parent profile name for occupants.
 */
package merlin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.Test;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.Wait;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

public class ModelFileRoundTripTest
{
	@Test
	public void savedModelReadsBackEqual() throws Exception
	{
		MerlinData md = new MerlinData(false);
		Floor floor = md.floors.getActive();
		// The rooms span x 0..5 and 5..10, each 4 deep, and share the wall at x = 5.
		EgressRoom office = new EgressRoom("Office", square(0, 5));
		EgressRoom hall = new EgressRoom("Hall", square(5, 10));
		floor.add(office);
		floor.add(hall);
		// The door's segments run along x = 5 from y 1 to 2, on the shared wall between the two
		// rooms.
		floor.add(new EgressDoor("Door", true, office, hall, new LineSeg3D(new Point3d(5, 1, 0), new Point3d(5, 2, 0)),
						new LineSeg3D(new Point3d(5, 1, 0), new Point3d(5, 2, 0)), new Point3d[] { new Point3d(5, 1, 0), new Point3d(5, 2, 0) }));

		OccProfile staff = new OccProfile();
		staff.setName("Staff");
		staff.setProperty(OccProfile.PROP_MAXVEL, new ConstantCurve<>(new UnitDouble(1.5, SI.METER.divide(SI.SECOND))));
		md.profiles.add(staff);
		Behavior waitThenExit = new Behavior("Wait then exit", new Wait(new ConstantCurve<>(new UnitDouble(30, SI.SECOND))));
		waitThenExit.add(new GotoExits());
		md.behaviors.add(waitThenExit);
		// The occupant gets its own profile built from staff, which is why the read-back check
		// below looks at getProfParent.
		EgressAgent agent = new EgressAgent(new OccProfile(staff), waitThenExit, 42);
		agent.setName("Occupant 1");
		// The occupant is placed at a valid location found near (2, 2), inside Office.
		agent.setLocation(md.findValidOccLocation(staff.getProperty(OccProfile.PROP_SHAPE), new Point3d(2, 2, 0),
						new UnitDouble(0.5, SI.METER), 0, 8, r -> true));
		md.agents.add(agent);
		ImportedGeom slab = new ImportedGeom("Slab", GeomNodeUtil.newNode(new Quad(new Point3d(0, 0, -0.2), new Point3d(10, 0, -0.2),
						new Point3d(10, 4, -0.2), new Point3d(0, 4, -0.2))), new UniformProps(new IPrimProps.Face(Color.GRAY, null, 0)));
		slab.setImportedType(ImportType.FLOOR);
		md.sceneGeom.add(slab);

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		MerlinIO.write(md, file);
		MerlinData read = new MerlinData(false);
		MerlinIO.read(read, new ByteArrayInputStream(file.toByteArray()));

		// Equality here is equality of the text dumps, so it covers only what describe writes.
		assertEquals(describe(md), describe(read));
		// references between objects survive: the occupant's profile still derives from the library profile
		EgressAgent readAgent = read.agents.flatten(EgressAgent.class).iterator().next();
		// The read profile is looked up by name rather than by position among the read profiles.
		OccProfile readStaff = read.profiles.flatten(OccProfile.class).stream().filter(p -> p.getName().equals("Staff")).findFirst().get();
		assertSame(readStaff, readAgent.getProfile().getProfParent());
		// the read model works: its rooms take occupants and its index knows the read occupant
		EgressRoom readHall = read.floors.flatten(EgressRoom.class).stream().skip(1).findFirst().get();
		// The point (8, 2) lies inside Hall's x range of 5..10.
		assertSame(readHall, read.findValidOccLocation(readStaff.getProperty(OccProfile.PROP_SHAPE), new Point3d(8, 2, 0),
						new UnitDouble(0.5, SI.METER), 0, 8, r -> true).room);
		// (2.1, 2) is close to where the occupant was placed, so a valid location found there must
		// report an overlap with it, which shows that the read index holds the occupant.
		assertTrue(read.findValidOccLocation(readStaff.getProperty(OccProfile.PROP_SHAPE), new Point3d(2.1, 2, 0),
						new UnitDouble(0.5, SI.METER), 0, 8, r -> true).isOverlappingAgents());
	}

	/**
	 * A flat 4-deep rectangle from x0 to x1 at z = 0, added as one face in group 0.
	 */
	private static Model square(double x0, double x1)
	{
		Model m = new Model();
		m.addPolygonFace(0, new Plane3d(0, 0, 1, 0), new Point3d(x0, 0, 0), new Point3d(x1, 0, 0), new Point3d(x1, 4, 0), new Point3d(x0, 4, 0));
		return m;
	}

	/** The model's trees: each object's class, properties and (rooms, imported geometry, occupants) place, indented by depth. */
	private static String describe(MerlinData md)
	{
		StringBuilder sb = new StringBuilder();
		// The roots are always dumped in this fixed order, so the dumps of the two models line up.
		for (Composite<?> root : new Composite<?>[] { md.floors, md.agents, md.profiles, md.behaviors, md.sceneGeom })
			describe(root, "", sb);
		return sb.toString();
	}

	/**
	 * Writes one line for o and then recurses into a Composite's members, indenting two spaces
	 * more for each level. Every node must be an IMerlinObj, or the cast throws.
	 */
	private static void describe(Object o, String indent, StringBuilder sb)
	{
		IMerlinObj obj = (IMerlinObj) o;
		sb.append(indent).append(o.getClass().getSimpleName());
		for (Object id : obj.getPropTypes(0))
			sb.append(' ').append(id).append('=').append(obj.getProperty(id));
		// Only rooms and imported geometry report bounds, and other objects add none.
		AABox b = o instanceof EgressRoom ? ((EgressRoom) o).getBounds() : o instanceof ImportedGeom ? ((ImportedGeom) o).getBounds() : null;
		if (b != null)
			sb.append(String.format(" bounds=%s,%s,%s-%s,%s,%s", b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ()));
		if (o instanceof EgressAgent)
			sb.append(" at=").append(((EgressAgent) o).getLocation()).append(" profile=").append(((EgressAgent) o).getProfile().getProfParent().getName());
		sb.append('\n');
		if (o instanceof Composite)
			for (Object m : ((Composite<?>) o).getMembers())
				describe(m, indent + "  ", sb);
	}
}
