// Replacement for the simulator library type BigDecimalOp: written from its callers.
package inferno.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.function.UnaryOperator;

/** An arithmetic step on a counter value: value (type) rval. */
public class BigDecimalOp implements UnaryOperator<BigDecimal>, Serializable
{
	private static final long serialVersionUID = 1L;

	public enum Type
	{
		ADD, SUBTRACT, DIVIDE, MULTIPLY
	}

	public final Type type;
	public final BigDecimal rval;

	public BigDecimalOp(Type type, BigDecimal rval)
	{
		this.type = type;
		this.rval = rval;
	}

	@Override
	public BigDecimal apply(BigDecimal v)
	{
		switch (type)
		{
		case ADD:
			return v.add(rval);
		case SUBTRACT:
			return v.subtract(rval);
		case DIVIDE:
			return v.divide(rval, MathContext.DECIMAL64);
		default:
			return v.multiply(rval);
		}
	}
}
