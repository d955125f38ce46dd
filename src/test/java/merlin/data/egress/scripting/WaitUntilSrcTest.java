/*
 * Checks how a Wait is deserialized when its legacy d_time field holds a plain time, and how
 * wait-until sources convert between the simple, cycled and listed forms. The first test sets
 * d_time by reflection, round-trips the Wait through Java serialization, and expects that time
 * back wrapped in a ConstantCurve. The second test converts a simple source to intervals, then to
 * a list and back to simple, checking which curves are carried over.
 */
package merlin.data.egress.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;

import org.jscience.physics.units.SI;
import org.junit.Test;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.UniformCurve;

public class WaitUntilSrcTest
{
	private static UnitDouble s(double v)
	{
		return new UnitDouble(v, SI.SECOND);
	}

	@Test
	public void oldWaitHoldingAPlainTimeReadsBackAsAConstant() throws Exception
	{
		// The Wait is built with a 3 s curve and its d_time field is then overwritten with a bare
		// 12 s value. Reading it back gives 12 s, so the legacy field takes over from the
		// constructor's curve.
		Wait w = new Wait(new ConstantCurve<>(s(3)));
		Field f = Wait.class.getDeclaredField("d_time");
		f.setAccessible(true);
		f.set(w, s(12));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(w);
		}
		Wait back = (Wait) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(new ConstantCurve<>(s(12)), back.getWaitTime());
	}

	@Test
	public void conversionsKeepTheFirstTime()
	{
		ICurve first = new UniformCurve(s(10), s(20));
		// Converting to intervals keeps the very same first-time curve object and adds a constant
		// 5 s interval.
		IWaitUntilSrc.CycledWaitUntilSrc cycled = IWaitUntilSrc.convertToIntervals(new IWaitUntilSrc.SimpleWaitUntilSrc(first));
		assertSame(first, cycled.d_initialTime);
		assertEquals(new ConstantCurve<>(s(5)), cycled.d_intervalTime);

		IWaitUntilSrc.ListedWaitUntilSrc listed = IWaitUntilSrc.convertToList(cycled);
		// The list holds a single go time, a 15 s constant.
		assertEquals(Collections.singletonList(new ConstantCurve<>(s(15))), listed.d_goTimes);

		IWaitUntilSrc.ListedWaitUntilSrc empty = new IWaitUntilSrc.ListedWaitUntilSrc(Collections.emptyList());
		// An empty list of go times converts to a constant wait of zero seconds.
		assertEquals(new ConstantCurve<>(s(0)), IWaitUntilSrc.convertToSimple(empty).d_waitTime);
		// The check uses == on purpose: converting the cycled source back to simple returns the
		// original first-time object itself, not a copy of it.
		assertTrue(IWaitUntilSrc.convertToSimple(cycled).d_waitTime == first);
	}
}
