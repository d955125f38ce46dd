/*
 * A serializable function of one variable, with a piecewise-linear implementation. That
 * implementation copies its point arrays on the way in and out, so later changes to a caller's
 * arrays never reach it, and it compares and hashes by those points.
 */
package merlin.data.value;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A function of one variable, e.g. a speed factor against occupant density.
 */
public interface IFunction1d extends Serializable
{
	double getValue(double x);

	/**
	 * Piecewise-linear function through points sorted by x; constant beyond the first and last point.
	 */
	final class Linear implements IFunction1d
	{
		static final long serialVersionUID = 1L;

		private final double[] d_x;
		private final double[] d_y;

		public Linear(double[] x, double[] y)
		{
			// The lengths are the only check; the order of the x values is taken as given.
			if (x.length == 0 || x.length != y.length)
				throw new IllegalArgumentException("x and y must be non-empty and of equal length");
			d_x = x.clone();
			d_y = y.clone();
		}

		public double[] getX()
		{
			return d_x.clone();
		}

		public double[] getY()
		{
			return d_y.clone();
		}

		@Override
		public double getValue(double x)
		{
			int n = d_x.length;
			if (x <= d_x[0])
				return d_y[0];
			for (int i = 1; i < n; i++)
			{
				if (x <= d_x[i])
				{
					// Earlier steps already returned for any x up to d_x[i-1], so here d_x[i-1] <
					// x <= d_x[i] and the divisor is positive even when x values repeat. Example:
					// with the points (0,1) and (2,3), x=0.5 gives t=0.25 and the value 1.5.
					double t = (x - d_x[i - 1]) / (d_x[i] - d_x[i - 1]);
					return d_y[i - 1] + t * (d_y[i] - d_y[i - 1]);
				}
			}
			return d_y[n - 1];
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Linear && Arrays.equals(d_x, ((Linear) o).d_x) && Arrays.equals(d_y, ((Linear) o).d_y);
		}

		@Override
		public int hashCode()
		{
			return 31 * Arrays.hashCode(d_x) + Arrays.hashCode(d_y);
		}
	}
}
