/*
 * Stretches a three-part image along one axis. The first and last caps keep their lengths, while
 * the middle part takes the rest, and all three span the full thickness.
 */
package rs.lib.display;

import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;
import rs.lib.texture.Scale3Textures;

/**
 * Caps keep their length and the middle stretches; caps shrink alike when the image is shorter
 * than both. Starts at the texture's size.
 */
public class Scale3Image extends SizeableImage {
	private final Scale3Textures myTextures;
	private final Sprite[] myParts = new Sprite[3];

	public Scale3Image(Scale3Textures textures) {
		myTextures = textures;
		myParts[0] = new Sprite(textures.first);
		myParts[1] = new Sprite(textures.middle);
		myParts[2] = new Sprite(textures.last);
		for (Sprite part : myParts) addChild(part);
		Rectangle f = textures.texture.getFrame();
		// myWidth starts at -1, so this first setSize always runs layout.
		setSize(f.width, f.height);
	}

	@Override
	protected void layout() {
		boolean horizontal = myTextures.direction == Scale3Textures.DIRECTION_HORIZONTAL;
		// The same code handles both directions by swapping length and thickness.
		float length = horizontal ? myWidth : myHeight;
		float thickness = horizontal ? myHeight : myWidth;
		float first = myTextures.firstCapSize;
		float last = myTextures.lastCapSize;
		if (first + last > length) {
			// Example: caps of 10 and 10 with a length of 15 give k 0.75, so the caps become 7.5
			// each and the middle becomes 0, which place then hides.
			float k = length / (first + last);
			first *= k;
			last *= k;
		}
		float[] starts = {0, first, length - last};
		float[] lengths = {first, length - first - last, last};
		for (int i = 0; i < 3; i++) {
			if (horizontal) place(myParts[i], starts[i], 0, lengths[i], thickness);
			else place(myParts[i], 0, starts[i], thickness, lengths[i]);
		}
	}
}
