/*
 * Shared palette of 0xRRGGBB color constants plus one alpha value, referenced by name from UI
 * code.
 */
package yo.lib.ui;

public class YoColor {
	public static final int GREEN_HIGHLIGHT = 0x67a130;
	
	public static final int ORANGE = 0xe7a80e;
	
	public static final int BRAND_COLOR = 0x117eb1;
	
	public static final int GREEN_DARK_HIGHLIGHT = 0x355219;
	
	public static final int CALENDAR_WEATHER = 0xd1d5e7;
	
	public static final int LIGHT_GRAY = 0xcccccc;
	
	/**
	 * This value is an opacity between 0 and 1, not a color.
	 */
	public static final float DENSE_HUD_ALPHA = 0.9f;
	
	public static final int HOLIDAY_RED = 0xAF1900;
	
	public static final int HOLIDAY_RED_BACKGROUND = 0xCF7566;
	
	public static final int LIVE = 0x2FA900;
	
	public static final int LIVE_LIGHT = 0x42F000;
	
	public static final int LIVE_BACKGROUND = 0x82CB66;
	
	public static final int PWS_DATA_COLOR = 0x002643;

    public static final int OUTDATED_WEATHER_COLOR = 0x813d01;

    public static final int ERROR_COLOR = 0xe21d1d;

	public static final int ERROR_COLOR_NOT_PROVIDED = 0x5a5a5a;

	/**
	 * A matching pair of focus colors: the lighter one for day and the darker one for night.
	 */
	public static final int FOCUS_DAY = 0x2B6794;
	public static final int FOCUS_NIGHT = 0x1B3853;
}
