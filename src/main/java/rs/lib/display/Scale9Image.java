/*
 * Stretches an image split into a 3x3 grid. The border sizes come from the texture frame minus the
 * scale9 grid.
 */
package rs.lib.display;

import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;
import rs.lib.texture.Scale9Textures;

/**
 * Corners keep their size, edges stretch along and the centre both ways; borders shrink alike
 * when the image is smaller than both. Starts at the texture's size.
 */
public class Scale9Image extends SizeableImage {
	private final Scale9Textures myTextures;
	private final Sprite[] myParts = new Sprite[9];

	public Scale9Image(Scale9Textures textures) {
		myTextures = textures;
		for (int i = 0; i < 9; i++) {
			// The parts are stored row by row, so index row*3+col matches the loop in layout.
			myParts[i] = new Sprite(textures.textures[i]);
			addChild(myParts[i]);
		}
		Rectangle f = textures.texture.getFrame();
		setSize(f.width, f.height);
	}

	@Override
	protected void layout() {
		Rectangle f = myTextures.texture.getFrame();
		Rectangle grid = myTextures.scale9Grid;
		// The right border is the frame width minus the grid's end. For a frame 30 wide with a
		// grid at x 10 and width 10, both borders are 10. A width of 50 gives xs {0, 10, 40, 50}.
		float[] xs = borders(grid.x, f.width - grid.x - grid.width, myWidth);
		float[] ys = borders(grid.y, f.height - grid.y - grid.height, myHeight);
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				place(myParts[row * 3 + col], xs[col], ys[row], xs[col + 1] - xs[col], ys[row + 1] - ys[row]);
			}
		}
	}

	private static float[] borders(float first, float last, float length) {
		if (first + last > length) {
			float k = length / (first + last);
			first *= k;
			last *= k;
		}
		// These are the four edges of three cells. Cell i spans from edge i to edge i+1.
		return new float[] {0, first, length - last, length};
	}
}
