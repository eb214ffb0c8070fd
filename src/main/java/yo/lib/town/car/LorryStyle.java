/*
 * Holds the three colours a lorry is drawn with.
 */
package yo.lib.town.car;

/**
 * Lorry colours: body, then two decoration colours, which default to the body colour.
 */
public class LorryStyle {
	public int color1;
	public int color2;
	public int color3;

	/**
	 * The one-colour form uses that colour for the body and both decorations.
	 */
	public LorryStyle(int color) {
		this(color, color, color);
	}

	public LorryStyle(int color1, int color2, int color3) {
		this.color1 = color1;
		this.color2 = color2;
		this.color3 = color3;
	}
}
