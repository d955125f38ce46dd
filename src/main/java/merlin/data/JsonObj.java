/*
 * Holds a named piece of JSON text that getJson returns unchanged for the simulator input. Name
 * and JSON text are its two generic properties, and restoreFrom copies both back.
 */
package merlin.data;

import java.util.Set;

import thunderheadeng.util.Sets;

/**
 * A raw JSON object written as given into the simulator input (groups, thermocouples, other).
 */
public class JsonObj extends NamedMerlinObj implements ICompElement, IRestorable, IGetJson
{
	static final long serialVersionUID = 1L;

	public static final Object PROP_JSON = "JsonObj.JSON";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, PROP_JSON);

	private String d_json;

	public JsonObj(String name, String json)
	{
		super(name);
		d_json = json;
	}

	@Override
	public String getJson()
	{
		return d_json;
	}

	public void setJson(String json)
	{
		d_json = json;
		// The event fires even when the text is unchanged.
		changedEvt(PROP_JSON);
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object propID, T val)
	{
		if (propID == NAME)
			setName((String) val);
		else if (propID == PROP_JSON)
			setJson((String) val);
	}

	@Override
	public Object getProperty(Object propID)
	{
		if (propID == NAME)
			return getName();
		// Any ID other than name or JSON gives NOT_SUPPORTED.
		return propID == PROP_JSON ? d_json : NOT_SUPPORTED;
	}

	@Override
	public void restoreFrom(Object snapshot)
	{
		if (!(snapshot instanceof JsonObj))
			return;
		// Updates are paused so the name and JSON change events go out together when resumeUpdates
		// runs.
		pauseUpdates();
		setName(((JsonObj) snapshot).getName());
		setJson(((JsonObj) snapshot).d_json);
		resumeUpdates();
	}
}
