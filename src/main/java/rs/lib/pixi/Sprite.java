/*
 * A container that also draws one texture frame. Its size is the frame size times its scale, and
 * setting a size rewrites the scale instead. RenderCache reads its texture and filtering, and
 * Stage's touch routing calls hitTest.
 */
package rs.lib.pixi;

/**
 * Draws a texture frame with its top left corner at (0, 0), a trimmed frame shifted by its frame
 * offset.
 */
public class Sprite extends DisplayObjectContainer {
	/**
	 * Texture filtering for this sprite, -1 for the base texture's own.
	 */
	public int filtering = -1;
	/**
	 * When set, setWidth() and setHeight() scale both axes alike.
	 */
	public boolean keepAspectRatio;
	private Texture myTexture;

	public Sprite(Texture texture) {
		this(texture, false);
	}

	public Sprite(Texture texture, boolean keepAspectRatio) {
		myTexture = texture;
		this.keepAspectRatio = keepAspectRatio;
	}

	public Texture getTexture() {
		return myTexture;
	}

	public void setTexture(Texture value) {
		myTexture = value;
	}

	/**
	 * Frame width times scaleX.
	 */
	public float getWidth() {
		return myTexture == null ? 0 : myTexture.getFrame().width * getScaleX();
	}

	public float getHeight() {
		return myTexture == null ? 0 : myTexture.getFrame().height * getScaleY();
	}

	public void setWidth(float value) {
		// A null texture or a frame of size 0 leaves the scale untouched, which avoids dividing by
		// zero. For example, width 100 on a 50 pixel frame sets scaleX to 2.
		if (myTexture == null || myTexture.getFrame().width == 0) return;
		setScaleX(value / myTexture.getFrame().width);
		if (keepAspectRatio) setScaleY(getScaleX());
	}

	public void setHeight(float value) {
		if (myTexture == null || myTexture.getFrame().height == 0) return;
		setScaleY(value / myTexture.getFrame().height);
		if (keepAspectRatio) setScaleX(getScaleY());
	}

	@Override
	public boolean hitTest(float x, float y) {
		// With no hit area, a local point inside the drawn frame hits; the test rect is shifted by
		// the trim offset just like the drawn quad. If there is a hit area, or the point misses
		// the frame, the container's own test decides.
		if (hitArea == null && myTexture != null) {
			Rectangle f = myTexture.getFrame();
			if (x >= -f.frameX && x < f.width - f.frameX && y >= -f.frameY && y < f.height - f.frameY) return true;
		}
		return super.hitTest(x, y);
	}
}
