/*
 * Derives the scene's ambient light colour from sun and moon elevation, cloud state, the overcast
 * transition, thunderstorms, precipitation and mist. The stage model calls onMomentModelChange,
 * which recomputes the colour and flags a light delta only when the result changes. The overcast
 * sheet light is cached, and invalidateOvercastSheetLight or onThunderChange mark it for
 * recomputation on its next read. Cloud light reuses that cached sheet colour when overcast.
 */
package yo.lib.stage.model;

import rs.lib.D;
import rs.lib.astro.SunMoonState;
import rs.lib.color.ColorUtil;
import rs.lib.color.HslColor;
import rs.lib.util.RsUtil;

import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.model.light.CloudLightForCleanSkyInterpolator;
import yo.lib.stage.model.light.MoonLightInterpolator;
import yo.lib.stage.model.light.OvercastSheetBrightnessInterpolator;
import yo.lib.stage.model.light.SunlightColorInterpolator;

public final class LightModel {
	public static final String MATERIAL_GROUND = "ground";
	public static final String MATERIAL_LIGHT = "light";
	public static final String MATERIAL_SNOW = "snow";
	public static final String MATERIAL_AIR_SNOW = "air_snow";
	public static float DEFAULT_SNOW_REFLECTION_RATIO = 2.5f;
	public static float DEFAULT_AIR_SNOW_REFLECTION_RATIO = 3.5f;
	public static float OVERCAST_AIR_SNOW_REFLECTION_RATIO = 2.5f;
	public static float DESKTOP_DEFAULT_AIR_SNOW_REFLECTION_RATIO = 4.5f;
	public static int NORMAL_OVERCAST_LIGHT_COLOR = 0xc8c8dc;
	public static int NORMAL_OVERCAST_SHEET_LIGHT_COLOR = 0xffffff;
	public static int THUNDERSTORM_LIGHT_COLOR = 0x888888;
	private int mySunLightColor = 0xffffff;
	private int myMoonLightColor = 0xffffff;
	private int myAmbientLightColor = 0xffffff;
	private int myOvercastSheetLightColor = 0xffffff;
	/**
	 * Starts false so the first getOvercastSheetLightColor call computes the value.
	 */
	private boolean myValidOvercastSheetLight;
	private SunlightColorInterpolator mySunlightColorInterpolator = new SunlightColorInterpolator();
	private MoonLightInterpolator myMoonLightInterpolator = new MoonLightInterpolator();
	private CloudLightForCleanSkyInterpolator myCloudLightForCleanSkyInterpolator = new CloudLightForCleanSkyInterpolator();
	private OvercastSheetBrightnessInterpolator myOvercastSheetBrightnessInterpolator = new OvercastSheetBrightnessInterpolator();
	private YoStageModel myModel;
	private Weather myWeather;
	private HslColor myTempHsl = new HslColor();
	private HslColor myTempHsl2 = new HslColor();

	public LightModel (YoStageModel model) {
		myModel = model;
		myWeather = myModel.momentModel.weather;
	}

	public void dispose () {

	}


	/**
	 * Returns early when sun or moon position is missing, keeping the previous ambient colour.
	 * Otherwise it chooses between sun and moon light, tints toward overcast light and adds mist.
	 */
	void onMomentModelChange () {

		SunMoonState obs = myModel.getAstro().sunMoonState;
		if (obs.sunPosition == null) {
			D.severe("LightModel, myModel.astro.sunPosition missing");
			return;
		}
		if (obs.moonPosition == null) {
			D.severe("LightModel, moonPosition missing");
			return;
		}
		double sunElevation = obs.sunPosition.elevation;
		mySunLightColor = mySunlightColorInterpolator.get((float)sunElevation);
		double moonElevation = obs.moonPosition.elevation;

		myMoonLightColor = myMoonLightInterpolator.get((float)moonElevation);
		int color = mySunLightColor;
		String clouds = myWeather.sky.clouds.getValue();
		// Moonlight is considered only when the moon is above the horizon and clouds are "clear"
		// or "fair"; the brighter colour by human luminance wins.
		if (moonElevation > 0) {
			if (RsUtil.equal(clouds, "clear") || RsUtil.equal(clouds, "fair")) {
				float sunBrightness = ColorUtil.getHumanLuminance(mySunLightColor);
				float moonBrightness = ColorUtil.getHumanLuminance(myMoonLightColor);

				// use moon light color in case if it brighter
				if (moonBrightness > sunBrightness) {
					color = myMoonLightColor;
				}
			}
		}
		float phase = myWeather.sky.getOvercastTransitionPhase();
		// Phase 0 means no overcast; otherwise the colour is tinted toward the overcast colour by
		// phase, e.g. 0.5 goes halfway.
		if (phase != 0.0f) {
			int overcastLightColor = computeOvercastLightColor();
			color = ColorUtil.tintColor(color, overcastLightColor, phase);
		}

		color = applyMistToAmbientLightColor(color);
		// Skipping unchanged colours avoids requesting redundant light updates.
		if (myAmbientLightColor != color) {
			myAmbientLightColor = color;
			myModel.requestDelta().light = true;
		}
	}

	public void invalidateOvercastSheetLight () {
		myValidOvercastSheetLight = false;
	}

	void onThunderChange () {
		// Thunder changes the sheet light, so the cache is dropped and a light delta is requested.
		myValidOvercastSheetLight = false;
		// to force recomputing light on thunder phase change
		myModel.requestDelta().light = true;
	}

	/**
	 * Bases the brightness on sunlight luminance, switches to the darker thunderstorm base during
	 * storms, and applies the precipitation cap before scaling the colour.
	 */
	private int computeOvercastLightColor () {
		int overcastLightColor = NORMAL_OVERCAST_LIGHT_COLOR;
		float brightness = ColorUtil.getHumanLuminance(mySunLightColor);
		if (myModel.getWeather().sky.thunderstorm.have()) {
			overcastLightColor = THUNDERSTORM_LIGHT_COLOR;
		}
		brightness = adjustBrightnessWithPrecipitation(brightness);
		overcastLightColor = ColorUtil.applyColorBrightness(overcastLightColor, brightness);
		return overcastLightColor;
	}

	private int applyMistToAmbientLightColor (int color) {
		float floatVis = myModel.air.getAirVisibilityM();
		// NaN visibility means no mist. Otherwise 6400 to 11200 m maps k from 0 to 1, and mist
		// alpha is 1 - k: 8800 m gives 0.5, and 6400 m or less gives full mist.
		if (!Float.isNaN(floatVis) && floatVis < 11200f) {
			float range = 11200f - 6400f;
			float k = Math.max(0.0f, Math.min(1.0f, (floatVis - 6400f) / range));
			int mistColor = ColorUtil.buildColor24(myModel.air.mistColor, 1.0f - k);
			color = ColorUtil.applyCover(color, mistColor);
		}
		return color;
	}

	public int getCloudsLightColor () {
		int result = 0;
		// Overcast clouds multiply a base colour by the sheet light; clear skies take a colour
		// interpolated from sun elevation.
		if (myWeather.sky.isOvercast()) {
			int color = 0xbcd5eb;
			if (myModel.getWeather().sky.thunderstorm.have()) {
				color = 0xa3b9cc;
			}
			result = ColorUtil.multiply(color, getOvercastSheetLightColor());
		} else {
			double sunElevation = myModel.getAstro().sunMoonState.sunPosition.elevation;
			result = myCloudLightForCleanSkyInterpolator.get((float)sunElevation);
		}
		return result;
	}

	/**
	 * Light below the overcast sheet, cached until invalidated or the thunder phase changes.
	 */
	public int getOvercastSheetLightColor () {
		// Returns the cached value until invalidation clears the flag.
		if (myValidOvercastSheetLight) return myOvercastSheetLightColor;
		myValidOvercastSheetLight = true;
		double sunElevation = myModel.getAstro().sunMoonState.sunPosition.elevation;
		float brightness = myOvercastSheetBrightnessInterpolator.get((float)sunElevation);
		brightness = adjustBrightnessWithPrecipitation(brightness);
		int color = NORMAL_OVERCAST_SHEET_LIGHT_COLOR;
		if (myModel.getWeather().sky.thunderstorm.have()) {
			float coverAmount = 0;
			// During storms with the sun above 3, brightness is capped at 0.6.
			if (sunElevation > 3) {
				color = ColorUtil.applyColorBrightness(color, Math.min(0.6f, brightness));
			} else {
				color = ColorUtil.applyColorBrightness(color, brightness);
			}
			if (myModel.thunder.isFlash()) {
				// Flash cover is 0.5 plus the flash alpha, clamped to 1, blended toward white.
				coverAmount = 0.5f + myModel.thunder.findFlashCoverAlpha();
				color = ColorUtil.applyAlphaCover(color, Math.min(1.0f, coverAmount), 0xffffff);
			}
		} else {
			color = ColorUtil.applyColorBrightness(color, brightness);
		}
		return myOvercastSheetLightColor = color;
	}

	/**
	 * With precipitation, brightness within [0.8, 1] is remapped to [0.8, maxBrightness]. When
	 * maxBrightness stays 0.8, k is 0 and every value collapses to 0.8, e.g. 0.9 becomes 0.8. With
	 * 1.0 the mapping is the identity.
	 */
	private float adjustBrightnessWithPrecipitation (float brightness) {
		Precipitation precipitation = myWeather.sky.precipitation;
		if (precipitation.have()) {
			float alpha = 0.8f;
			float maxBrightness = alpha;
			if (precipitation.mode == "snow" || precipitation.mode == "hail") maxBrightness = 1.0f;
			if (brightness < alpha || brightness > 1) {
				// brightness outside [0.8, 1] is left unchanged
			} else {
				float k = maxBrightness - alpha;
				brightness = alpha + k * (brightness - alpha) / (1 - alpha);
			}
		}
		return brightness;
	}

	public int getAmbientLightColor () {
		return myAmbientLightColor;
	}

	public boolean isDarkForHuman () {
		// Ambient human luminance below 0.5 counts as dark.
		return ColorUtil.getHumanLuminance(myAmbientLightColor) < 0.5f;
	}

	public float findAmbientLightLuminance () {
		int color = getAmbientLightColor();
		return ColorUtil.getHumanLuminance(color);
	}

}
