/*
 * Shows a sprite that turns about its own centre. The pivot is the middle of the sprite, and
 * layout places that pivot at the middle of the control.
 */
package yo.lib.ui;

import rs.lib.controls.RsControl;
import rs.lib.pixi.Sprite;

/**
 * An image turned about its centre by a direction in radians; the control is a square that
 * holds the image at any turn.
 */
public class ArrowControl extends RsControl {
	private Sprite myImage;

	public ArrowControl(Sprite image) {
		myImage = image;
		image.setPivotX(image.getWidth() / 2);
		image.setPivotY(image.getHeight() / 2);
		addChild(image);
		// The diagonal, rounded up, is the widest the image gets at any turn; a 30 by 40 image
		// gives a side of 50.
		float side = (float) Math.ceil(Math.hypot(image.getWidth(), image.getHeight()));
		setSize(side, side);
	}

	@Override
	protected void doLayout() {
		// Centring the pivot in the square keeps the turned image inside the control's bounds.
		myImage.setX(getWidth() / 2);
		myImage.setY(getHeight() / 2);
	}

	public void setDirection(float radians) {
		myImage.setRotation(radians);
	}

	public float getDirection() {
		return myImage.getRotation();
	}

	public Sprite getImage() {
		return myImage;
	}
}
