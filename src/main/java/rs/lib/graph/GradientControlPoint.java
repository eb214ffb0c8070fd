/*
 * A single gradient stop; alpha defaults to 1 when not given.
 */
package rs.lib.graph;

/**
 * A gradient stop: rgb color, position ratio in 0..255 and alpha in 0..1.
 */
public class GradientControlPoint {
	public int color;
	public float ratio;
	public float alpha;

	public GradientControlPoint(int color, float ratio) {
		this(color, ratio, 1);
	}

	public GradientControlPoint(int color, float ratio, float alpha) {
		this.color = color;
		this.ratio = ratio;
		this.alpha = alpha;
	}

	@Override
	public String toString() {
		// For color 0xff8800 this prints "color=0xff8800". No leading zeros are added, so 0x00ff00
		// prints as 0xff00.
		return "ratio=" + ratio + ", color=0x" + Integer.toHexString(color) + ", alpha=" + alpha;
	}
}
