/*
 * Holds one glyph's layout offsets and advance, its rendered bitmap and its atlas texture.
 */
package rs.lib.font;

import android.graphics.Bitmap;

import rs.lib.pixi.Texture;

public class CharInfo {

	public int xOffset = 0;
	public int yOffset = 0;
	public int xAdvance = 0;
	public Bitmap bitmap;
	public Texture texture;
}
