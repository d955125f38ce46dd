// Replacement for the old physics-units library type NonSI (not served): written from its callers.
package org.jscience.physics.units;

/** The non-SI units the program uses, each an exact multiple of its SI unit. */
public final class NonSI
{
	public static final Unit<?> INCH = SI.METER.scaled("in", 254, 10000);
	public static final Unit<?> FOOT = SI.METER.scaled("ft", 3048, 10000);
	public static final Unit<?> MINUTE = SI.SECOND.scaled("min", 60, 1);
	public static final Unit<?> DEGREE_ANGLE = SI.RADIAN.scaled("°", Math.PI, 180);
	public static final Unit<?> PERCENT = Unit.ONE.scaled("%", 1, 100);

	private NonSI()
	{
	}
}
