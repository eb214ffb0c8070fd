/*
 * A mutable pair with public fields, where the no-argument form is opaque black. toString prints
 * the hex value without leading zeros, so blue shows as 0xff.
 */
package rs.lib.color;

/**
 * An rgb color (0xRRGGBB) with a separate alpha in 0..1.
 */
public class AlphaColor {
	public int color;
	public float alpha;

	public AlphaColor() {
		this(0, 1);
	}

	public AlphaColor(int color, float alpha) {
		this.color = color;
		this.alpha = alpha;
	}

	@Override
	public String toString() {
		return "color=0x" + Integer.toHexString(color) + ", alpha=" + alpha;
	}
}
