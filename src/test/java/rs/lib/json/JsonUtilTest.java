/*
 * Reads nested JSON by slash-separated paths and writes typed attributes. It then saves the result
 * to a temp file and loads it back, to check the typed getters and their defaults.
 */
package rs.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class JsonUtilTest {

	@Test
	public void readsPathsAttributesAndSingleChildrenAsArrays() throws Exception {
		JSONObject json = new JSONObject("{\"weather\":{\"provider\":{\"id\":\"p1\"},\"interval\":{\"start\":\"x\"}},"
				+ "\"error\":{\"id\":7,\"$t\":\"text\"}}");
		assertEquals("p1", JsonUtil.getAttribute(JsonUtil.getJson(json, "weather/provider"), "id"));
		// A missing path gives null, and getAttribute on null gives null too.
		assertNull(JsonUtil.getJson(json, "weather/station"));
		assertNull(JsonUtil.getAttribute(JsonUtil.getJson(json, "weather/station"), "id"));
		// The number 7 comes back as the string "7".
		assertEquals("7", JsonUtil.getAttribute(JsonUtil.getJson(json, "error"), "id"));
		// A single object child is returned as an array of length 1.
		assertEquals(1, JsonUtil.getArray(JsonUtil.getJson(json, "weather"), "interval").length());
		assertNull(JsonUtil.getArray(json, "missing"));

		// The true flag creates the missing options and parallax nodes along the way.
		JSONObject node = JsonUtil.getJson(json, "options/parallax", true);
		JsonUtil.setAttribute(node, "enabled", false);
		JsonUtil.setAttribute(node, "count", 3);
		JsonUtil.setAttribute(node, "level", 0.5f);
		File file = File.createTempFile("json", ".js");
		JsonUtil.save(file, json);
		JSONObject loaded = JsonUtil.getJson(JsonUtil.load(file), "options/parallax");
		file.delete();
		// A missing key gives the supplied default. getFloat without a default gives NaN.
		assertFalse(JsonUtil.getBoolean(loaded, "enabled", true));
		assertTrue(JsonUtil.getBoolean(loaded, "missing", true));
		assertEquals(3, JsonUtil.getInt(loaded, "count", -1));
		assertEquals(0.5f, JsonUtil.getFloat(loaded, "level"), 0);
		assertTrue(Float.isNaN(JsonUtil.getFloat(loaded, "missing")));
	}
}
