/*
 * Checks that a custom ScriptObj's JSON lists it under "custom-scripts", with its name and its
 * source encoded in Base64. The script text holds a quote and a newline, and both must survive the
 * encoding unchanged.
 */
package merlin.data.scripting;

import static org.junit.Assert.assertEquals;

import java.util.Base64;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

import merlin.data.MerlinData;

public class ScriptObjJsonTest
{
	@Test
	public void customScriptsAreWrittenAsBase64Source() throws Exception
	{
		MerlinData md = new MerlinData(false);
		ScriptObj s = new ScriptObj();
		s.setName("evac");
		s.setScript("sim.log(\"go\");\nreturn 1;");
		md.customScripts.add(s);

		// as the simulator-input writer collects them
		ScriptObj written = md.customScripts.flatten(ScriptObj.class).iterator().next();
		// The JSON is taken from the ScriptObj as found by flattening customScripts, not from the
		// local variable, so the member that was added is the one checked.
		JSONObject json = (JSONObject) new JSONParser().parse(written.getJson());
		JSONArray scripts = (JSONArray) json.get("custom-scripts");
		assertEquals(1, scripts.size());
		JSONObject script = (JSONObject) scripts.get(0);
		assertEquals("evac", script.get("name"));
		// Decoding with the platform charset is enough here because the script source is plain
		// ASCII.
		assertEquals("sim.log(\"go\");\nreturn 1;", new String(Base64.getDecoder().decode((String) script.get("src_base64"))));
	}
}
