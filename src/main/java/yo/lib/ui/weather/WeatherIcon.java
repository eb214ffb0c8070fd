/*
 * Numbers the frames of the weather icon strips and ranks them so that one of two overlapping
 * icons can be kept. Sky frames take the even numbers from CLEAR to OVERCAST. Their night forms
 * are the odd numbers 1 to 7, which have no constants and are reached by adding 1.
 */
package yo.lib.ui.weather;

/**
 * Frames of the weather icon strips ("weather_icons_NN", "weather_icons_large_NN" in the UI
 * atlas). Sky frames come in a day and a night form, the night one next after the day one.
 */
public class WeatherIcon {
	public static final int CLEAR = 0;
	public static final int FAIR = 2;
	public static final int PARTLY_CLOUDY = 4;
	public static final int MOSTLY_CLOUDY = 6;
	public static final int OVERCAST = 8;
	public static final int LIGHT_RAIN = 9;
	public static final int RAIN = 10;
	public static final int HEAVY_RAIN = 11;
	public static final int SNOW = 12;
	public static final int SLEET = 13;
	public static final int HAIL = 14;
	public static final int THUNDERSTORM = 15;
	public static final int FOG = 16;
	public static final int COUNT = 17;
	/** Weather that no frame shows. */
	public static final int UNSUPPORTED = 99;

	/**
	 * Which of two overlapping icons stays: the higher index. Storms and precipitation outrank
	 * fog, which outranks the sky; among sky frames more cloud ranks higher.
	 */
	public static int getImportanceIndex(int frame) {
		if (frame == THUNDERSTORM) return 10;
		if (frame == HAIL || frame == SLEET || frame == SNOW || frame == HEAVY_RAIN) return 9;
		if (frame == RAIN || frame == LIGHT_RAIN) return 8;
		if (frame == FOG) return 7;
		// Day and night forms share a rank: MOSTLY_CLOUDY 6 and its night frame 7 both give 3, and
		// OVERCAST gives 4, still below FOG's 7.
		if (frame >= 0 && frame <= OVERCAST) return frame / 2;
		// Any other frame, such as UNSUPPORTED or -1, ranks 0, the same as CLEAR.
		return 0;
	}
}
