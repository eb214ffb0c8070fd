/*
 * Stores a quad's four corner positions and argb colors for the renderer. setSize() rebuilds the
 * corners as an axis-aligned rectangle, while setVertexPosition() moves one corner without
 * changing the stored width and height. Hit testing uses the corners' bounding box before falling
 * back to the container test.
 */
package rs.lib.pixi;

/**
 * A solid four-cornered shape, by default the rectangle from (0, 0) of the given size; each corner
 * (0 top left, 1 top right, 2 bottom left, 3 bottom right) has its own position and color, blended
 * across. Default: white, 0 x 0.
 */
public class Quad extends DisplayObjectContainer {
	/**
	 * All corners start as opaque white.
	 */
	final int[] myVertexColors = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
	/**
	 * x, y of each corner
	 */
	final float[] myPositions = new float[8];
	private float myWidth = 0;
	private float myHeight = 0;

	public Quad() {
		myColor = 0xffffff;
	}

	/**
	 * Makes the shape the rectangle (0, 0, width, height).
	 */
	public void setSize(float width, float height) {
		myWidth = width;
		myHeight = height;
		for (int i = 0; i < 4; i++) {
			// Corner order is 0 (0,0), 1 (width,0), 2 (0,height), 3 (width,height). Odd indices
			// take the width, and the last two take the height.
			myPositions[i * 2] = (i & 1) == 0 ? 0 : width;
			myPositions[i * 2 + 1] = i < 2 ? 0 : height;
		}
	}

	public void setWidth(float value) {
		setSize(value, myHeight);
	}

	public void setHeight(float value) {
		setSize(myWidth, value);
	}

	public void setVertexPosition(int vertex, float x, float y) {
		myPositions[vertex * 2] = x;
		myPositions[vertex * 2 + 1] = y;
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	/**
	 * Sets the rgb of all corners, keeping their alpha.
	 */
	@Override
	public void setColor(int value) {
		myColor = value;
		// A corner at 0x80ff0000 set with value 0x00ff00 becomes 0x8000ff00.
		for (int i = 0; i < 4; i++) myVertexColors[i] = (myVertexColors[i] & 0xff000000) | (value & 0xffffff);
	}

	/**
	 * rgb, opaque.
	 */
	public void setVertexColor(int vertex, int rgb) {
		myVertexColors[vertex] = 0xff000000 | rgb;
	}

	/**
	 * argb, alpha in the top byte.
	 */
	public void setVertexColor24(int vertex, int argb) {
		myVertexColors[vertex] = argb;
	}

	@Override
	public boolean hitTest(float x, float y) {
		// When a hitArea is set, the corner box is skipped and only the hitArea counts.
		if (hitArea == null) {
			float[] p = myPositions;
			float minX = Math.min(Math.min(p[0], p[2]), Math.min(p[4], p[6]));
			float maxX = Math.max(Math.max(p[0], p[2]), Math.max(p[4], p[6]));
			float minY = Math.min(Math.min(p[1], p[3]), Math.min(p[5], p[7]));
			float maxY = Math.max(Math.max(p[1], p[3]), Math.max(p[5], p[7]));
			// The box is half-open, so x equal to maxX misses. A point outside the box can still
			// hit through the children tested by super.
			if (x >= minX && x < maxX && y >= minY && y < maxY) return true;
		}
		return super.hitTest(x, y);
	}
}
