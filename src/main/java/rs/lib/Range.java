/*
 * A mutable float interval; start may be greater than end.
 */
package rs.lib;

public class Range {
	private float myStart;
	private float myEnd;

	public Range(float start, float end) {
		myStart = start;
		myEnd = end;
	}

	public void set(float start, float end) {
		myStart = start;
		myEnd = end;
	}

	public float getStart() {
		return myStart;
	}

	public float getEnd() {
		return myEnd;
	}

	/**
	 * A uniform random value from start to end.
	 */
	public float randomise() {
		// With start 2, end 6 and Math.random() 0.5 the result is 4. When start is above end the
		// result still falls between the two.
		return myStart + (float) Math.random() * (myEnd - myStart);
	}

	public float getCenter() {
		return (myStart + myEnd) / 2;
	}
}
