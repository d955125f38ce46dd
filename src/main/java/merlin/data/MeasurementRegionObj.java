/*
 * Models a named axis-aligned box whose getJson wraps it as a one-element "measurement-regions"
 * array with min and max corners. An enabled flag is its only property beyond the name.
 * restoreFrom copies the name, the flag and the box back under one batch of events.
 */
package merlin.data;

import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.Sets;

/**
 * A box of the model in which the simulator measures (occupant counts, densities). Only enabled regions
 * are written.
 */
public class MeasurementRegionObj extends NamedMerlinObj implements ICompElement, IRestorable, IGetJson
{
	static final long serialVersionUID = 1L;

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, MerlinData.ENABLED);

	private AABox d_box;
	private boolean d_enabled = true;

	public MeasurementRegionObj(String name, AABox box)
	{
		super(name);
		d_box = box;
	}

	public boolean isEnabled()
	{
		return d_enabled;
	}

	public void setEnabled(boolean enabled)
	{
		// No event is fired when the flag already has that value.
		if (enabled == d_enabled)
			return;
		d_enabled = enabled;
		changedEvt(MerlinData.ENABLED);
	}

	public AABox getBox()
	{
		return d_box;
	}

	/** {"measurement-regions":[{"name":..,"min":[x,y,z],"max":[x,y,z]}]}, in metres. */
	@SuppressWarnings("unchecked")
	@Override
	public String getJson()
	{
		JSONObject region = new JSONObject();
		region.put("name", getName());
		// Coordinates are written as stored in the box; no unit conversion happens here.
		region.put("min", xyz(d_box.getMinX(), d_box.getMinY(), d_box.getMinZ()));
		region.put("max", xyz(d_box.getMaxX(), d_box.getMaxY(), d_box.getMaxZ()));
		JSONArray array = new JSONArray();
		// Each region sits in its own one-element array, e.g. a box from (0,0,0) to (2,3,2.5)
		// named R1 gives
		// {"measurement-regions":[{"name":"R1","min":[0.0,0.0,0.0],"max":[2.0,3.0,2.5]}]}, with
		// key order left to the JSON map.
		array.add(region);
		JSONObject ans = new JSONObject();
		ans.put("measurement-regions", array);
		return ans.toJSONString();
	}

	@SuppressWarnings("unchecked")
	private static JSONArray xyz(double x, double y, double z)
	{
		JSONArray a = new JSONArray();
		a.add(x);
		a.add(y);
		a.add(z);
		return a;
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object propID, T val)
	{
		if (propID == MerlinData.ENABLED)
			setEnabled((Boolean) val);
		else
			super.setProperty(propID, val);
	}

	@Override
	public Object getProperty(Object propID)
	{
		return propID == MerlinData.ENABLED ? (Object) d_enabled : super.getProperty(propID);
	}

	@Override
	public void restoreFrom(Object snapshot)
	{
		if (!(snapshot instanceof MeasurementRegionObj))
			return;
		MeasurementRegionObj m = (MeasurementRegionObj) snapshot;
		pauseUpdates();
		setName(m.getName());
		setEnabled(m.d_enabled);
		// The box reference is taken from the snapshot and announced by the general changedEvt
		// below.
		d_box = m.d_box;
		changedEvt();
		resumeUpdates();
	}
}
