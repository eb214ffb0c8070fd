/*
 * Maps font names to bitmap fonts for a stage. Adding a name again replaces its font.
 */
package rs.lib.pixi;

import java.util.HashMap;

/**
 * The bitmap fonts of a stage, by name.
 */
public class FontManager {
	private final HashMap<String, FontData> myFonts = new HashMap<String, FontData>();

	public void addFont(String name, FontData font) {
		myFonts.put(name, font);
	}

	/**
	 * @return null for a name never added
	 */
	public FontData getFont(String name) {
		return myFonts.get(name);
	}
}
