/*
 * Describes a drop shadow for text.
 */
package rs.lib.display;

/**
 * A text shadow: color (rgb), alpha and offset in pixels.
 */
public class RsShadow {
	public int color;
	public float alpha;
	/**
	 * By default the shadow sits one pixel right and one pixel down.
	 */
	public float x = 1;
	public float y = 1;

	public RsShadow(int color, float alpha) {
		this.color = color;
		this.alpha = alpha;
	}
}
