/*
 * Describes how text is drawn: font name or typeface, pixel size and TextField alignment. Defaults
 * are left alignment and the font's own size.
 */
package rs.lib.font;

import android.graphics.Typeface;

/**
 * Font name (or typeface, which wins), size in pixels and TextField alignment; -1 size means the
 * font's own size.
 */
public class FontStyle {
	public String fontName;
	public int fontSize = -1;
	public Typeface typeface;
	public int align = TextField.LEFT;

	public FontStyle() {
	}

	public FontStyle(String fontName, int fontSize) {
		this.fontName = fontName;
		this.fontSize = fontSize;
	}
}
