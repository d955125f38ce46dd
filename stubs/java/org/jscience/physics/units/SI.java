// Replacement for the old physics-units library type SI (not served): written from its callers.
package org.jscience.physics.units;

/** The SI units and prefixes the program uses. */
public final class SI
{
	public static final Unit<?> METER = Unit.base("m", 0);
	public static final Unit<?> SECOND = Unit.base("s", 1);
	public static final Unit<?> RADIAN = Unit.ONE.scaled("rad", 1, 1);

	private SI()
	{
	}

	public static <Q> Unit<Q> CENTI(Unit<Q> u)
	{
		return u.scaled("c" + u, 1, 100);
	}

	public static <Q> Unit<Q> MILLI(Unit<Q> u)
	{
		return u.scaled("m" + u, 1, 1000);
	}
}
