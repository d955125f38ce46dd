// Replacement for the maker's Swing widget library type ValueFields: written from its callers.
package thunderheadeng.gui;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/** Factories for the common value fields, and the number text they share. */
public class ValueFields
{
	public static ValueField<Integer> intFld()
	{
		return new guiIntField(null);
	}

	public static ValueField<Double> doubleFld(DoubleVR range)
	{
		return new guiDoubleField(range);
	}

	/** A field showing a quantity as a number in unit (e.g. "10 min"); range bounds that number. */
	public static ValueField<UnitDouble> udFld(double initial, DoubleVR range, Unit<?> unit)
	{
		ValueField<UnitDouble> f = new ValueField<>(v -> (format(v.get(unit)) + " " + unit).trim(),
			s -> new UnitDouble(parse(s, unit), unit));
		if (range != null)
			f.setFilter(new Predicate<UnitDouble>()
			{
				@Override
				public boolean test(UnitDouble v)
				{
					return range.test(v.get(unit));
				}

				/** The rule, as the message of a bad entry states it (e.g. "> 0.0 min"). */
				@Override
				public String toString()
				{
					return (range + " " + unit).trim();
				}
			});
		f.setValue(new UnitDouble(initial, unit));
		return f;
	}

	/** Ten significant digits, no trailing zeros: 0.1 + 0.2 shows as 0.3. */
	public static String format(double v)
	{
		if (Double.isNaN(v) || Double.isInfinite(v))
			return Double.toString(v);
		return new BigDecimal(v).round(new MathContext(10)).stripTrailingZeros().toPlainString();
	}

	/** A number, optionally followed by the unit's symbol; anything else throws. */
	public static double parse(String text, Unit<?> unit)
	{
		String s = text.trim();
		String sym = unit == null ? "" : unit.toString();
		if (!sym.isEmpty() && s.endsWith(sym))
			s = s.substring(0, s.length() - sym.length()).trim();
		return Double.parseDouble(s);
	}
}
