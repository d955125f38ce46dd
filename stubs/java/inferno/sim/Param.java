// Replacement for the simulator's data model type Param: written from its callers.
package inferno.sim;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The simulation parameters by name (Boolean, String or number), with the side-file paths as fields.
 */
public class Param
{
	public String imported_geom = "", views = "";
	public boolean smvDataEnable;
	private final Map<String, Object> d_vals = new LinkedHashMap<>();

	public void set(String name, Object val)
	{
		d_vals.put(name, val);
	}

	public Object get(String name)
	{
		switch (name)
		{
		case "imported_geom":
			return imported_geom;
		case "views":
			return views;
		case "smvDataEnable":
			return smvDataEnable;
		default:
			return d_vals.get(name);
		}
	}
}
