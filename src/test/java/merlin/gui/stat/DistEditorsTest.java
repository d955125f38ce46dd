/*
 * Exercises NormEditor validation for a normal curve, the modified flag of CompactCurvePnl after a
 * value is loaded, and how guiCurveUtil.format shows an empty urn. The Swing parts run on the
 * event thread through run.
 */
package merlin.gui.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;
import org.junit.Test;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UrnUtil;

/** The distribution editors: what a typed field makes of the value, and the bounds they refuse. */
public class DistEditorsTest
{
	private static UnitDouble m(double v)
	{
		return new UnitDouble(v, SI.METER);
	}

	private static void run(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	@Test
	public void normEditorRefusesMinAboveMaxAndAMeanOutsideThem() throws Exception
	{
		run(() -> {
			NormEditor ed = new NormEditor(0, UnitDoubleVR.unbounded());
			ed.setValue(new StdNormCurve(m(1), m(3), m(2), m(0.5)));
			assertTrue(ed.validateData(false, false));
			// The mean and min fields are found by their fixed positions among the editor's
			// children, so any change to the editor's layout order breaks these lookups.
			JTextField mean = (JTextField) ed.getComponent(1), min = (JTextField) ed.getComponent(5);
			// A mean of 5 lies outside the range 1..3, so validation fails.
			mean.setText("5");
			assertFalse(ed.validateData(false, false));
			mean.setText("2");
			// With the mean back at 2, a minimum of 4 is above the maximum of 3, so validation
			// fails again.
			min.setText("4");
			assertFalse(ed.validateData(false, false));
		});
	}

	@Test
	public void aValueLoadedIntoTheCompactPanelIsNoEdit() throws Exception
	{
		run(() -> {
			CompactCurvePnl pnl = new CompactCurvePnl("Delay", 0);
			pnl.setValue(new StdNormCurve(m(1), m(3), m(2), m(0.5)));
			// Loading a value with setValue does not count as an edit.
			assertFalse(pnl.isModified());
		});
	}

	@Test
	public void anEmptyDiscreteValueIsFormattedAsZeros()
	{
		// An urn built from an empty map still formats, with both bounds shown as 0.
		assertEquals("[0, 0] discrete", guiCurveUtil.format(UrnUtil.newUrn(Map.of())));
	}
}
