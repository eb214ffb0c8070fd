/*
 * Steps a sprite through an array of textures, one per transform update, and can stop or jump to a
 * frame.
 */
package rs.lib.pixi;

/**
 * A sprite that shows one texture per frame. It plays from its creation, one frame per rendered
 * frame, looping, until stop() or gotoAndStop().
 */
public class MovieClip extends Sprite {
	private final Texture[] myTextures;
	private int myCurrentFrame = 0;
	private boolean myIsPlaying = true;

	public MovieClip(Texture[] textures) {
		// An empty array gives a sprite with no texture, and setFrame() then does nothing.
		super(textures.length == 0 ? null : textures[0]);
		myTextures = textures;
		myUpdateIsEnable = true;
	}

	public Texture[] getTextures() {
		return myTextures;
	}

	public int getNumFrames() {
		return myTextures.length;
	}

	/**
	 * 0-based.
	 */
	public int getCurrentFrame() {
		return myCurrentFrame;
	}

	public void stop() {
		myIsPlaying = false;
	}

	/**
	 * The frame is clamped to the clip's frames.
	 */
	public void gotoAndStop(int frame) {
		myIsPlaying = false;
		setFrame(frame);
	}

	@Override
	protected void doUpdateTransform() {
		// With 3 frames, frame 2 wraps to 0. A single-frame clip never advances.
		if (myIsPlaying && myTextures.length > 1) setFrame((myCurrentFrame + 1) % myTextures.length);
	}

	private void setFrame(int frame) {
		if (myTextures.length == 0) return;
		// With 3 frames, gotoAndStop(5) shows frame 2 and gotoAndStop(-1) shows frame 0.
		myCurrentFrame = Math.max(0, Math.min(frame, myTextures.length - 1));
		setTexture(myTextures[myCurrentFrame]);
	}
}
