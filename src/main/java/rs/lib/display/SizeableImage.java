/*
 * Defines the base for images built from part sprites. setSize stores the size and calls layout
 * only when it differs, and subclasses place their parts through place.
 */
package rs.lib.display;

import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;

/**
 * An image drawn from parts that keeps its corners while it is sized.
 */
public abstract class SizeableImage extends DisplayObjectContainer {
	/**
	 * -1 is not a valid size, so the first setSize always differs and lays out.
	 */
	protected float myWidth = -1;
	protected float myHeight = -1;

	public void setSize(float width, float height) {
		if (myWidth != width || myHeight != height) {
			myWidth = width;
			myHeight = height;
			layout();
		}
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	protected abstract void layout();

	/**
	 * A part of no size is hidden.
	 */
	protected static void place(Sprite part, float x, float y, float width, float height) {
		part.setX(x);
		part.setY(y);
		part.setVisible(width > 0 && height > 0);
		// Hidden parts keep their old size until they are shown again.
		if (width > 0 && height > 0) {
			part.setWidth(width);
			part.setHeight(height);
		}
	}
}
