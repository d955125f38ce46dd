/*
 * Holds a script's name and text. It restores from a clone and exports JSON with the UTF-8 script
 * Base64-encoded beside its name, inside a one-element "custom-scripts" array. Generic property
 * access matches two identity-compared keys.
 */
package merlin.data.scripting;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import lombok.SneakyThrows;

import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IGetJson;
import merlin.data.IRestorable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.util.Sets;

/*
 Describes just the text of the script.
 */
//TODO UNIT TEST JSON
public class ScriptObj extends AMerlinObj implements ICompElement, Cloneable, IRestorable, IGetJson
{
	static final long serialVersionUID = 1L;

	public static final Object PROP_NAME = "ScriptObj.Name";
	public static final Object PROP_SCRIPT = "ScriptObj.Script";
	/**
	 * getPropTypes reports only PROP_SCRIPT, while setProperty and getProperty also accept
	 * PROP_NAME.
	 */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayHS(PROP_SCRIPT);

	private String d_name = "";
	private String d_script = "";

	@Override
	public void restoreFrom(final Object obj)
	{
		// The cast throws ClassCastException for any object that is not a ScriptObj; only
		// setScript reaches changedEvt.
		ScriptObj s = (ScriptObj) obj;
		setName(s.d_name);
		setScript(s.d_script);
	}

	@Override
	public Object getRestoreObj()
	{
		return this.clone();
	}

	@Override
	@SneakyThrows
	public ScriptObj clone()
	{
		return (ScriptObj) super.clone();
	}

	/////////////////
	// GETTER/SETTER //
	////////////////
	public void setScript(final String str)
	{
		d_script = str;
		changedEvt();
	}

	public String getScript()
	{
		return d_script;
	}

	@Override
	public String getJson()
	{
		JSONObject scriptObject = new JSONObject();
		// Bytes are UTF-8. Base64 keeps the script text out of JSON escaping.
		scriptObject.put("src_base64", Base64.getEncoder().encodeToString(d_script.getBytes(StandardCharsets.UTF_8)));
		scriptObject.put("name", this.getName());
		JSONArray array = new JSONArray();
		array.add(scriptObject);
		JSONObject finalScript = new JSONObject();
		// Output shape is {"custom-scripts":[{"src_base64":…,"name":…}]}; a script "hi" gives
		// src_base64 "aGk=".
		finalScript.put("custom-scripts", array);
		return finalScript.toJSONString();
	}

	//////////////
	// ICOMPELEMENT //
	/////////////
	@Override
	public String getName()
	{
		return d_name;
	}

	@Override
	public void setName(final String name)
	{
		// Unlike setScript, this does not call changedEvt.
		d_name = name;
	}

	//////////////
	// IMerlinObj //
	/////////////
	@Override
	public Set<Object> getPropTypes(final int flags)
	{
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(final Object propType, final T val)
	{
		if (propType == PROP_NAME)
		{
			setName((String) val);
		}
		// These are two separate if tests, not else-if, but the keys are distinct objects, so at
		// most one matches.
		if (propType == PROP_SCRIPT)
		{
			setScript((String) val);
		}
	}

	@Override
	public Object getProperty(final Object propType)
	{
		if (propType == PROP_NAME)
		{
			return getName();
		}
		if (propType == PROP_SCRIPT)
		{
			return getScript();
		}
		return AMerlinObj.NOT_SUPPORTED;
	}
}
