/*
 * Copies an array of movie clips, giving each new clip the same texture list and the display
 * properties of its source.
 */
package rs.lib.display;

import rs.lib.pixi.MovieClip;

public class MovieClipUtil {

	/**
	 * New clips over the same textures, with the originals' names, transforms, alpha and
	 * visibility.
	 */
	public static MovieClip[] cloneArray(MovieClip[] clips) {
		MovieClip[] result = new MovieClip[clips.length];
		for (int i = 0; i < clips.length; i++) {
			MovieClip o = clips[i];
			// Only the properties set below are copied. The frame and playback state stay as new
			// MovieClip(textures) leaves them.
			MovieClip c = new MovieClip(o.getTextures());
			c.name = o.name;
			c.setX(o.getX());
			c.setY(o.getY());
			c.setScaleX(o.getScaleX());
			c.setScaleY(o.getScaleY());
			c.setPivotX(o.getPivotX());
			c.setPivotY(o.getPivotY());
			c.setRotation(o.getRotation());
			c.setAlpha(o.getAlpha());
			c.setVisible(o.isVisible());
			result[i] = c;
		}
		return result;
	}
}
