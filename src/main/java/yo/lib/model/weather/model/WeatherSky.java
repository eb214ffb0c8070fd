/*
 * Keeps the sky part of a weather reading, each piece in its own holder, and derives how overcast
 * the sky is during a cloud change. reflectJson clears everything and refills it from a server
 * node. setContent copies another sky field by field. The clouds transition phase is set only from
 * outside through setCloudsTransitionPhase and is never read from JSON.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.yodata.YoString;

/**
 * Clouds ("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"), description words,
 * precipitation, thunderstorm and mist. While clouds change, cloudsNext holds the coming clouds and
 * the transition phase runs from 0 to 1.
 */
public class WeatherSky {
	public YoString clouds = new YoString();
	public YoString cloudsNext = new YoString();
	public YoString description = new YoString();
	public Precipitation precipitation = new Precipitation();
	public Thunderstorm thunderstorm = new Thunderstorm();
	public Mist mist = new Mist();
	public String error;
	/**
	 * Zero means no transition is under way; getOvercastTransitionPhase and toString then ignore
	 * cloudsNext.
	 */
	private float myCloudsTransitionPhase = 0;

	public void clear() {
		clouds.clear();
		cloudsNext.clear();
		description.clear();
		precipitation.clear();
		thunderstorm.clear();
		mist.clear();
		error = null;
		myCloudsTransitionPhase = 0;
	}

	public void setContent(WeatherSky s) {
		clouds.setString(s.clouds);
		cloudsNext.setString(s.cloudsNext);
		description.setString(s.description);
		precipitation.setContent(s.precipitation);
		thunderstorm.setContent(s.thunderstorm);
		mist.setContent(s.mist);
		error = s.error;
		// The phase is copied too, so the copy reports the same overcast share in the middle of a
		// transition.
		myCloudsTransitionPhase = s.myCloudsTransitionPhase;
	}

	public void reflectJson(JSONObject json) {
		// Clearing first means any part missing from the node ends up empty, and so do cloudsNext
		// and the phase, which JSON never fills; a null node leaves the whole sky cleared.
		clear();
		if (json == null) return;
		clouds.reflectJson(JsonUtil.getJson(json, "clouds"));
		description.reflectJson(JsonUtil.getJson(json, "description"));
		precipitation.reflectJson(JsonUtil.getJson(json, "precipitation"));
		thunderstorm.reflectJson(JsonUtil.getJson(json, "thunderstorm"));
		mist.reflectJson(JsonUtil.getJson(json, "mist"));
		error = JsonUtil.getAttribute(json, "error");
	}

	public void setCloudsTransitionPhase(float value) {
		myCloudsTransitionPhase = value;
	}

	public float getCloudsTransitionPhase() {
		return myCloudsTransitionPhase;
	}

	public boolean isOvercast() {
		return "overcast".equals(clouds.getValue());
	}

	/**
	 * 1 when overcast, 0 when not; during a cloud transition towards or away from overcast, the
	 * share of overcast.
	 */
	public float getOvercastTransitionPhase() {
		// next is true only in the middle of a transition towards overcast. E.g. clouds "fair",
		// cloudsNext "overcast", phase 0.25 gives 0.25; clouds "overcast", cloudsNext "fair",
		// phase 0.25 gives 1 - 0.25 = 0.75; overcast to overcast, or phase 0, gives 1.
		boolean next = myCloudsTransitionPhase != 0 && "overcast".equals(cloudsNext.getValue());
		if (isOvercast()) return next || myCloudsTransitionPhase == 0 ? 1 : 1 - myCloudsTransitionPhase;
		return next ? myCloudsTransitionPhase : 0;
	}

	@Override
	public String toString() {
		// The arrow to cloudsNext and the phase appear only while the phase is not 0.
		return "clouds=" + clouds + (myCloudsTransitionPhase != 0 ? " -> " + cloudsNext + " (" + myCloudsTransitionPhase + ")" : "")
				+ ", description=" + description + ", precipitation: " + precipitation + ", thunderstorm=" + thunderstorm.value + ", mist=" + mist.type;
	}
}
