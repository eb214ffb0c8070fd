/*
 * Pairs a fur colour with a stripe colour.
 */
package yo.lib.town.cat;

/**
 * Fur colour and stripe colour; -1 means no stripes.
 */
public class CatStyle {
	public int color;
	public int stripeColor;

	public CatStyle(int color) {
		// The one-colour form passes -1, so this cat has no stripes.
		this(color, -1);
	}

	public CatStyle(int color, int stripeColor) {
		this.color = color;
		this.stripeColor = stripeColor;
	}
}
