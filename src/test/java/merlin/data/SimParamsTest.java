/*
 * Checks that SimParams goes back to its defaults on reset, that its equality skips the deprecated
 * inertia flag, and that reading at an older file version replaces fields that version did not yet
 * hold. The read helper writes a changed instance with plain Java serialization. It then reads the
 * bytes back through MerlinOIS told a chosen file version, so the same stream is decoded as if an
 * older release had written it.
 */
package merlin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.Test;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.units.UnitDouble;

public class SimParamsTest
{
	@Test
	public void resetRestoresDefaultsAndEqualityIgnoresDeprecated()
	{
		SimParams p = new SimParams();
		// Two fields are moved off their defaults so that the instance first compares unequal to a
		// fresh one, which proves that reset does real work.
		p.dtSim = new UnitDouble(0.05, SI.SECOND);
		p.faceError = 0.3;
		assertNotEquals(new SimParams(), p);
		p.reset();
		assertEquals(new SimParams(), p);
		p.inertia = !p.inertia; // deprecated: not compared
		assertEquals(new SimParams(), p);
	}

	@Test
	public void olderFileVersionIsUpgradedOnRead() throws Exception
	{
		SimParams p = new SimParams();
		p.dtSteerUpdate = new UnitDouble(0.5, SI.SECOND);
		p.maxTrimError = new UnitDouble(3, NonSI.INCH);
		p.minFlowrateFactor = 0.3;
		p.hypoxiaLimit = null;
		p.edgeError = 0;

		// None of these stored values come back at VER_0004: maxTrimError and minFlowrateFactor
		// take their older defaults, the null hypoxiaLimit is replaced by the current default, and
		// an edgeError of 0 reads as 0.1.
		SimParams v4 = read(p, MerlinIO.Version.VER_0004.number());
		assertEquals(new UnitDouble(0.5, SI.SECOND), v4.dtSteerUpdate); // kept: written at VER_0004
		assertEquals(new UnitDouble(1, NonSI.INCH), v4.maxTrimError); // prior to VER_0007
		assertEquals(0.1, v4.minFlowrateFactor, 0); // prior to VER_0120
		assertEquals(new SimParams().hypoxiaLimit, v4.hypoxiaLimit);
		assertEquals(0.1, v4.edgeError, 0);

		// At VER_0001 the stored 0.5 s steering interval is dropped and read as zero seconds.
		SimParams v1 = read(p, MerlinIO.Version.VER_0001.number());
		assertEquals(new UnitDouble(0, SI.SECOND), v1.dtSteerUpdate);

		// At the current version the stored values come back unchanged, so the upgrades above
		// apply only to older versions.
		SimParams current = read(p, MerlinIO.Version.CURRENT.number());
		assertEquals(new UnitDouble(3, NonSI.INCH), current.maxTrimError);
		assertEquals(0.3, current.minFlowrateFactor, 0);
	}

	/**
	 * The version passed to MerlinOIS, not anything in the bytes, decides which fields are
	 * upgraded on the way in.
	 */
	private static SimParams read(SimParams p, int fileVersion) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(p);
		}
		try (MerlinOIS in = new MerlinOIS(new ByteArrayInputStream(bytes.toByteArray()), fileVersion))
		{
			return (SimParams) in.readObject();
		}
	}
}
