/*
 * Key names for the scheme map read through UiManager's getSchemeValue and typed getters.
 */
package rs.lib.controls;

public class UiScheme {
	public final static String ALPHA = "alpha";
	public final static String BACKGROUND_ALPHA = "backgroundAlpha";
	public final static String DENSE_BACKGROUND_ALPHA = "denseBackgroundAlpha";
	public final static String BACKGROUND_COLOR = "backgroundColor";
	public final static String COLOR = "color";
	public final static String FOCUS_COLOR = "focusColor";
}
