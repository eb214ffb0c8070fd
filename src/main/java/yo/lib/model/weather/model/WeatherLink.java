/*
 * Provider link text and URL read from a JSON node. Both stay null until readJson runs, and each
 * call replaces both together.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The provider's page for the weather shown, from the server's "link" node.
 */
public class WeatherLink {
	private String myUrl;
	private String myText;

	public void readJson(JSONObject json) {
		myUrl = JsonUtil.getAttribute(json, "url");
		myText = JsonUtil.getAttribute(json, "text");
	}

	public String getUrl() {
		return myUrl;
	}

	public String getText() {
		return myText;
	}
}
