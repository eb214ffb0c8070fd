/*
 * Holds the data for placing one bitmap-font glyph. The texture is drawn at the pen plus the
 * offsets, and the pen then moves by xAdvance.
 */
package rs.lib.display;

import android.util.SparseIntArray;

import rs.lib.pixi.Texture;

/**
 * A glyph of a bitmap font: offsets from the pen position, advance, and kerning by previous char
 * code.
 */
public class CharData {
	public Texture texture;
	public int xOffset;
	public int yOffset;
	public int xAdvance;
	public final SparseIntArray kerning = new SparseIntArray();
}
