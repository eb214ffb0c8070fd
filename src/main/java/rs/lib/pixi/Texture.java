/*
 * Pairs a base texture with a pixel frame. The frame rectangle is stored as passed, so a change to
 * it changes this texture.
 */
package rs.lib.pixi;

/**
 * A frame (region in pixels) of a base texture.
 */
public class Texture {
	private final BaseTexture myBaseTexture;
	private final Rectangle myFrame;

	public Texture(BaseTexture baseTexture, Rectangle frame) {
		myBaseTexture = baseTexture;
		myFrame = frame;
	}

	public BaseTexture getBaseTexture() {
		return myBaseTexture;
	}

	public Rectangle getFrame() {
		return myFrame;
	}
}
