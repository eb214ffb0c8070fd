/*
 * Holds one bitmap font's glyphs keyed by char code, together with the line height and drawing
 * size used to lay out text.
 */
package rs.lib.pixi;

import android.util.SparseArray;

import rs.lib.display.CharData;

/**
 * A bitmap font: glyphs by char code, line height and the size it was drawn at, in pixels.
 */
public class FontData {
	public final SparseArray<CharData> chars = new SparseArray<CharData>();
	public float lineHeight;
	public int size;
}
