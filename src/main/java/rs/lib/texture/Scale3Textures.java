/*
 * Builds three sub-textures of one base texture whose frames tile the source frame exactly along
 * the chosen axis; the other axis keeps the full frame size. Any direction other than horizontal
 * is cut vertically. Each cut is a new rectangle, so the source frame's frameX and frameY are not
 * carried over.
 */
package rs.lib.texture;

import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Texture;

/**
 * Cuts a texture into three parts along one axis: two caps that keep their size and the middle
 * that stretches.
 */
public class Scale3Textures {
	public static final int DIRECTION_HORIZONTAL = 0;
	public static final int DIRECTION_VERTICAL = 1;

	public final Texture texture;
	public final float firstCapSize;
	public final float lastCapSize;
	public final int direction;
	public final Texture first;
	public final Texture middle;
	public final Texture last;

	public Scale3Textures(Texture texture, float firstCapSize, float lastCapSize) {
		this(texture, firstCapSize, lastCapSize, DIRECTION_HORIZONTAL);
	}

	public Scale3Textures(Texture texture, float firstCapSize, float lastCapSize, int direction) {
		this.texture = texture;
		this.firstCapSize = firstCapSize;
		this.lastCapSize = lastCapSize;
		this.direction = direction;
		Rectangle f = texture.getFrame();
		if (direction == DIRECTION_HORIZONTAL) {
			// The middle takes what the caps leave: a frame 100 wide with caps 20 and 30 gives
			// parts at offsets 0, 20 and 70, with widths 20, 50 and 30.
			float middleSize = f.width - firstCapSize - lastCapSize;
			first = cut(texture, f.x, f.y, firstCapSize, f.height);
			middle = cut(texture, f.x + firstCapSize, f.y, middleSize, f.height);
			last = cut(texture, f.x + firstCapSize + middleSize, f.y, lastCapSize, f.height);
		}
		else {
			float middleSize = f.height - firstCapSize - lastCapSize;
			first = cut(texture, f.x, f.y, f.width, firstCapSize);
			middle = cut(texture, f.x, f.y + firstCapSize, f.width, middleSize);
			last = cut(texture, f.x, f.y + firstCapSize + middleSize, f.width, lastCapSize);
		}
	}

	/**
	 * A package-private helper shared with Scale9Textures: the new texture shares the base texture
	 * and gets its own frame rectangle.
	 */
	static Texture cut(Texture texture, float x, float y, float w, float h) {
		return new Texture(texture.getBaseTexture(), new Rectangle(x, y, w, h));
	}
}
