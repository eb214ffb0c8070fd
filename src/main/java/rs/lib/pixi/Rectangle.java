/*
 * A plain mutable float rectangle; frameX and frameY stay 0 unless a caller sets them, and area()
 * and containsCoords() ignore them.
 */
package rs.lib.pixi;

/**
 * frameX and frameY: offset of a trimmed atlas region inside its untrimmed frame (atlas "frameX"
 * attributes, 0 or negative); the region is drawn at (-frameX, -frameY).
 */
public class Rectangle {
	public float x;
	public float y;
	public float width;
	public float height;
	public float frameX;
	public float frameY;

	public Rectangle() {
	}

	public Rectangle(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public float area() {
		return width * height;
	}

	public boolean containsCoords(float px, float py) {
		// Half-open on both axes: x and y are inside, x + width and y + height are not, so a
		// rectangle of width or height 0 contains no point.
		return px >= x && px < x + width && py >= y && py < y + height;
	}
}
