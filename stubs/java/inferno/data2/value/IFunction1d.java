// Replacement for the simulator's data model type IFunction1d: written from its callers.
package inferno.data2.value;

import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A function of one variable as the simulator reads it: its JSON form.
 */
public interface IFunction1d
{
	JSONObject toJson();

	/** Piecewise-linear through the points (x ascending), constant beyond the ends. Equal by content. */
	final class Linear implements IFunction1d
	{
		public final double[] x, y;

		public Linear(double[] x, double[] y)
		{
			this.x = x.clone();
			this.y = y.clone();
		}

		@SuppressWarnings("unchecked")
		@Override
		public JSONObject toJson()
		{
			JSONArray xs = new JSONArray(), ys = new JSONArray();
			for (int i = 0; i < x.length; i++)
			{
				xs.add(x[i]);
				ys.add(y[i]);
			}
			JSONObject o = new JSONObject();
			o.put("type", "linear");
			o.put("x", xs);
			o.put("y", ys);
			return o;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Linear && Arrays.equals(x, ((Linear) o).x) && Arrays.equals(y, ((Linear) o).y);
		}

		@Override
		public int hashCode()
		{
			return 31 * Arrays.hashCode(x) + Arrays.hashCode(y);
		}
	}
}
