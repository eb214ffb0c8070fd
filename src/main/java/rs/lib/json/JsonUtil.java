/*
 * Loads and saves JSON as UTF-8 text, and reads and writes the app's attribute trees. getJson and
 * getChild walk or build child objects, getArray treats a single child as a one-item array, and
 * the typed getters parse string attributes with a fallback. Writes go through put(), which turns
 * org.json's checked exception into a RuntimeException.
 */
package rs.lib.json;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.RsSystemContext;

/**
 * Helpers over org.json for the XML-like trees the app keeps: attributes are stored as strings,
 * a node's text is its "$t" attribute, and a child that may repeat is an object or an array.
 * Readers take a null node and return null, the default or NaN.
 */
public class JsonUtil {

	public static JSONObject load(File file) throws IOException, JSONException {
		InputStream is = new FileInputStream(file);
		try {
			// The file stream is closed here, because load(InputStream) itself never closes its
			// stream.
			return load(is);
		} finally {
			is.close();
		}
	}

	public static JSONObject load(InputStream is) throws IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) out.write(buffer, 0, n);
		return new JSONObject(out.toString("UTF-8"));
	}

	public static JSONObject loadFromAssets(String path) throws IOException, JSONException {
		// Throws IOException when the asset does not exist.
		InputStream is = RsSystemContext.geti().getAssetManager().open(path);
		try {
			return load(is);
		} finally {
			is.close();
		}
	}

	public static void save(File file, JSONObject json) throws IOException {
		OutputStream os = new FileOutputStream(file);
		try {
			// Writes the compact form, with no indentation.
			os.write(json.toString().getBytes("UTF-8"));
		} finally {
			os.close();
		}
	}

	/**
	 * Write errors are logged, not thrown; the stream stays open.
	 */
	public static void save(OutputStream os, JSONObject json) {
		try {
			os.write(json.toString().getBytes("UTF-8"));
			os.flush();
		} catch (IOException e) {
			D.severe(e);
		}
	}

	public static String format(JSONObject json) {
		if (json == null) return null;
		try {
			// Indents nested levels by two spaces.
			return json.toString(2);
		} catch (JSONException e) {
			return json.toString();
		}
	}

	public static JSONObject deepClone(JSONObject json) {
		if (json == null) return null;
		try {
			// Copies by printing and reparsing, so no nested object is shared with the source.
			return new JSONObject(json.toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static JSONObject getJson(JSONObject json, String path) {
		return getJson(json, path, false);
	}

	/**
	 * Follows a "/"-separated path of child objects; with create, missing ones are added.
	 */
	public static JSONObject getJson(JSONObject json, String path, boolean create) {
		JSONObject node = json;
		// The path "a/b" gets json's child "a", then that object's child "b".
		for (String name : path.split("/")) {
			if (node == null) return null;
			Object child = getChild(node, name, create);
			// A child that exists but is not an object ends the walk with null, even with create.
			// Only missing or JSON null children are replaced.
			node = child instanceof JSONObject ? (JSONObject) child : null;
		}
		return node;
	}

	public static Object getChild(JSONObject json, String name, boolean create) {
		if (json == null) return null;
		Object child = json.opt(name);
		// JSONObject.NULL counts as missing, so with create an explicit null is overwritten by an
		// empty object.
		if ((child == null || child == JSONObject.NULL) && create) {
			child = new JSONObject();
			put(json, name, child);
		}
		return child == JSONObject.NULL ? null : child;
	}

	/**
	 * Replaces the child with a new empty node and returns it.
	 */
	public static JSONObject requestEmptyNode(JSONObject json, String name) {
		JSONObject node = new JSONObject();
		put(json, name, node);
		return node;
	}

	public static JSONArray getArray(JSONObject json, String name) {
		return getArray(json, name, false);
	}

	/**
	 * A single child object comes back wrapped in an array; with create, a missing one is added
	 * as an empty array.
	 */
	public static JSONArray getArray(JSONObject json, String name, boolean create) {
		if (json == null) return null;
		Object child = json.opt(name);
		// Unlike getChild(), this does not replace an explicit JSON null; that child comes back as
		// null.
		if (child == null && create) {
			child = new JSONArray();
			put(json, name, child);
		}
		return toArray(child);
	}

	public static JSONArray toArray(Object value) {
		if (value == null || value == JSONObject.NULL) return null;
		if (value instanceof JSONArray) return (JSONArray) value;
		// Wraps a single object, so callers can loop over one child or many in the same way.
		return new JSONArray().put(value);
	}

	public static String getAttribute(JSONObject json, String name) {
		return getAttribute(json, name, null);
	}

	public static String getAttribute(JSONObject json, String name, String defaultValue) {
		if (json == null) return defaultValue;
		Object value = json.opt(name);
		// Numbers and booleans come back in string form; for example, 3 comes back as "3".
		return value == null || value == JSONObject.NULL ? defaultValue : value.toString();
	}

	public static boolean getBoolean(JSONObject json, String name, boolean defaultValue) {
		String s = getAttribute(json, name);
		// Any other text, such as "yes", gives false; "TRUE" gives true.
		return s == null ? defaultValue : "true".equalsIgnoreCase(s);
	}

	public static int getInt(JSONObject json, String name, int defaultValue) {
		String s = getAttribute(json, name);
		if (s == null) return defaultValue;
		try {
			// Parsing as a double first lets "3.7" read as 3 and "-2.5" as -2, truncated toward
			// zero.
			return (int) Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static float getFloat(JSONObject json, String name) {
		String s = getAttribute(json, name);
		// NaN marks a missing or unparsable value, so test for it with Float.isNaN().
		if (s == null) return Float.NaN;
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return Float.NaN;
		}
	}

	/**
	 * A null value removes the attribute.
	 */
	public static void setAttribute(JSONObject json, String name, String value) {
		put(json, name, value);
	}

	public static void setAttribute(JSONObject json, String name, boolean value) {
		put(json, name, String.valueOf(value));
	}

	public static void setAttribute(JSONObject json, String name, int value) {
		// Values are stored as strings, so getAttribute reads them back unchanged.
		put(json, name, String.valueOf(value));
	}

	public static void setAttribute(JSONObject json, String name, float value) {
		put(json, name, String.valueOf(value));
	}

	private static void put(JSONObject json, String name, Object value) {
		try {
			json.put(name, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
