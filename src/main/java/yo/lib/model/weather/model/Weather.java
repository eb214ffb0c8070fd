/*
 * Holds one weather state as sub-objects for temperature, wind, sky, visibility and the rest.
 * reflectJson refills it from a server node, setContent copies another Weather field by field, and
 * clear empties it; none of these dispatch anything. apply() must be called afterwards to derive
 * visibility and feels-like values and to notify onChange listeners. Expired, limited and source
 * are set from outside, and error is also set from an error node.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoNumber;

/**
 * One weather state: the server's weather node (see reflectJson), or a blend made by the moment.
 * apply() derives visibility and feels-like values and tells onChange listeners.
 */
public class Weather {
	/**
	 * Within this many hours of now, current weather is shown rather than forecast.
	 */
	public static final float CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS = 2;
	/**
	 * Clouds change from current to forecast within this many hours before the radius ends.
	 */
	public static final float DEFAULT_CLOUD_TRANSITION_TIME_HOURS = 1;

	public boolean have = false;
	public YoNumber temperature = new YoNumber();
	public FeelsLikeTemperature feelsLikeTemperature = new FeelsLikeTemperature();
	public YoNumber dewPoint = new YoNumber();
	public YoNumber humidity = new YoNumber();
	public Pressure pressure = new Pressure();
	public Wind wind = new Wind();
	public WeatherSky sky = new WeatherSky();
	/**
	 * Shares this weather's sky object, so it sees sky changes without copying.
	 */
	public SmartVisibility visibility = new SmartVisibility(sky);
	public YoDate updateTime = new YoDate();
	public String providerId;
	public WeatherLink link;
	/**
	 * Dispatched only by apply(), with a DeltaEvent naming this weather.
	 */
	public Signal onChange = new Signal();

	private boolean myIsExpired = false;
	private boolean myIsLimited = false;
	private String mySource;
	private String myError;

	public void dispose() {
		onChange.removeAll();
	}

	public void clear() {
		have = false;
		temperature.clear();
		feelsLikeTemperature.clear();
		dewPoint.clear();
		humidity.clear();
		pressure.clear();
		wind.clear();
		sky.clear();
		visibility.clear();
		updateTime.value = null;
		providerId = null;
		link = null;
		myIsExpired = false;
		mySource = null;
		myError = null;
	}

	/**
	 * Copies values into the existing sub-objects, so references held to them stay valid; link is
	 * shared rather than copied.
	 */
	public void setContent(Weather w) {
		have = w.have;
		temperature.setNumber(w.temperature);
		feelsLikeTemperature.setNumber(w.feelsLikeTemperature);
		dewPoint.setNumber(w.dewPoint);
		humidity.setNumber(w.humidity);
		pressure.setNumber(w.pressure);
		wind.setContent(w.wind);
		sky.setContent(w.sky);
		visibility.set(w.visibility);
		updateTime.value = w.updateTime.value;
		providerId = w.providerId;
		link = w.link;
		myIsExpired = w.myIsExpired;
		mySource = w.mySource;
		myError = w.myError;
	}

	/**
	 * Reads a weather node; null or a node with "error" leaves the weather empty (have is false).
	 */
	public void reflectJson(JSONObject json) {
		// Cleared first, so fields missing from the node stay unknown instead of keeping older
		// values.
		clear();
		if (json == null) return;
		JSONObject error = JsonUtil.getJson(json, "error");
		if (error != null) {
			// Only the error id is kept; all values stay empty.
			myError = JsonUtil.getAttribute(error, "id");
			return;
		}
		temperature.reflectJson(JsonUtil.getJson(json, "temperature"));
		feelsLikeTemperature.reflectJson(JsonUtil.getJson(json, "feelsLike"));
		dewPoint.reflectJson(JsonUtil.getJson(json, "dewPoint"));
		humidity.reflectJson(JsonUtil.getJson(json, "humidity"));
		pressure.reflectJson(JsonUtil.getJson(json, "pressure"));
		wind.reflectJson(JsonUtil.getJson(json, "wind"));
		sky.reflectJson(JsonUtil.getJson(json, "sky"));
		// The server value goes into the raw visibility; the rest is left to visibility.validate()
		// in apply().
		visibility.raw.reflectJson(JsonUtil.getJson(json, "visibility"));
		updateTime.reflectJson(JsonUtil.getJson(json, "updateTime"));
		providerId = JsonUtil.getAttribute(JsonUtil.getJson(json, "provider"), "id");
		// A weather counts as present with a temperature or with provided clouds, so a node with
		// clouds only still sets have to true.
		have = temperature.isProvided() || sky.clouds.isProvided();
	}

	public void apply() {
		// The order matters: derived values are ready before listeners run.
		visibility.validate();
		feelsLikeTemperature.update(temperature);
		onChange.dispatch(new DeltaEvent("change", this));
	}

	public boolean isExpired() {
		return myIsExpired;
	}

	public void setExpired(boolean value) {
		myIsExpired = value;
	}

	/**
	 * Weather for a day further than the allowed forecast days.
	 */
	public boolean isLimited() {
		return myIsLimited;
	}

	public void setLimited(boolean value) {
		myIsLimited = value;
	}

	/**
	 * "current" or "forecast".
	 */
	public String getSource() {
		return mySource;
	}

	public void setSource(String value) {
		mySource = value;
	}

	public String getError() {
		return myError;
	}

	public void setError(String value) {
		myError = value;
	}

	@Override
	public String toString() {
		// Without weather, only the error, if there is one, is shown.
		if (!have) return "no weather" + (myError != null ? ", error=" + myError : "");
		return "temperature=" + temperature + ", feelsLike=" + feelsLikeTemperature.safeValue + ", humidity=" + humidity
				+ ", pressure=" + pressure + ", wind: " + wind + ", visibility=" + visibility + ", sky: " + sky
				+ ", updateTime=" + updateTime + ", source=" + mySource + ", provider=" + providerId;
	}
}
