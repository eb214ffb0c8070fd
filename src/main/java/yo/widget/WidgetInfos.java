/*
 * Keeps the list of WidgetInfo records in memory, loaded once from the "widget" array of the
 * options' "widgets" node and written back whole after every change. The same node holds the
 * shared background alpha and a "created" flag that add sets and nothing here clears. Each write
 * ends with Options.invalidate on the shared options.
 */
package yo.widget;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import rs.lib.json.JsonUtil;

import yo.host.model.options.Options;

/**
 * The placed widgets and their shared background alpha, kept in the options under "widgets".
 */
public class WidgetInfos {
	private static final float DEFAULT_BACKGROUND_ALPHA = 0.5f;
	/**
	 * Null until the first getInfos call; after that the list, not the JSON, is the source for
	 * reads.
	 */
	private ArrayList<WidgetInfo> myInfos;

	public float getBackgroundAlpha() {
		float alpha = JsonUtil.getFloat(getNode(false), "backgroundAlpha");
		// A NaN from getFloat is taken as no stored value, so the default 0.5 applies.
		return Float.isNaN(alpha) ? DEFAULT_BACKGROUND_ALPHA : alpha;
	}

	public void setBackgroundAlpha(float value) {
		JsonUtil.setAttribute(getNode(true), "backgroundAlpha", value);
		Options.geti().invalidate();
	}

	/**
	 * True once a widget was ever placed, even if all were removed since.
	 */
	public boolean wasCreated() {
		return JsonUtil.getBoolean(getNode(false), "created", false);
	}

	public WidgetInfo get(int id) {
		for (WidgetInfo info : getInfos()) {
			if (info.id == id) return info;
		}
		return null;
	}

	/**
	 * An info with the same id is replaced.
	 */
	public void add(WidgetInfo info) {
		// remove then add replaces by id; when the same object is passed back it is removed and
		// appended again, and the list is saved twice.
		remove(info.id);
		getInfos().add(info);
		JsonUtil.setAttribute(getNode(true), "created", true);
		save();
	}

	public void remove(int id) {
		WidgetInfo info = get(id);
		if (info == null) return;
		// myInfos is loaded by now, since get went through getInfos.
		myInfos.remove(info);
		save();
	}

	private ArrayList<WidgetInfo> getInfos() {
		if (myInfos != null) return myInfos;
		myInfos = new ArrayList<WidgetInfo>();
		// With no node or no array the list stays empty; entries missing id or providerId read as
		// 0.
		JSONArray array = JsonUtil.getArray(getNode(false), "widget");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			myInfos.add(new WidgetInfo(JsonUtil.getInt(json, "id", 0), JsonUtil.getInt(json, "providerId", 0), JsonUtil.getAttribute(json, "locationId")));
		}
		return myInfos;
	}

	private void save() {
		// The whole array is rebuilt from the list, so the stored order follows the list.
		JSONArray array = new JSONArray();
		for (WidgetInfo info : myInfos) {
			JSONObject json = new JSONObject();
			JsonUtil.setAttribute(json, "id", info.id);
			JsonUtil.setAttribute(json, "providerId", info.providerId);
			JsonUtil.setAttribute(json, "locationId", info.locationId);
			array.put(json);
		}
		try {
			getNode(true).put("widget", array);
		} catch (org.json.JSONException e) {
			// A JSONException is rethrown unchecked, so callers see no checked exception.
			throw new RuntimeException(e);
		}
		Options.geti().invalidate();
	}

	private JSONObject getNode(boolean create) {
		return JsonUtil.getJson(Options.geti().getJson(), "widgets", create);
	}
}
