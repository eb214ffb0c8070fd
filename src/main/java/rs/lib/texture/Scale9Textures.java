/*
 * Builds nine sub-textures of one base texture whose frames tile the source frame, cut along
 * column and row edges taken from the grid.
 */
package rs.lib.texture;

import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Texture;

/**
 * Cuts a texture into a 3x3 grid. The grid rectangle is the stretching centre, in texture pixels:
 * x and y are the left and top border sizes, width and height the centre's size; the right and
 * bottom borders take the rest.
 */
public class Scale9Textures {
	public final Texture texture;
	public final Rectangle scale9Grid;
	/**
	 * Row by row from the top left: [row * 3 + column].
	 */
	public final Texture[] textures = new Texture[9];

	public Scale9Textures(Texture texture, Rectangle scale9Grid) {
		this.texture = texture;
		this.scale9Grid = scale9Grid;
		Rectangle f = texture.getFrame();
		// Column edges relative to the frame: a frame 100 wide with grid x 10 and width 60 gives
		// edges 0, 10, 70 and 100, so columns 10, 60 and 30 wide.
		float[] xs = {0, scale9Grid.x, scale9Grid.x + scale9Grid.width, f.width};
		float[] ys = {0, scale9Grid.y, scale9Grid.y + scale9Grid.height, f.height};
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				// Edges are offset by the frame origin, so every cut stays inside the frame's
				// region of the base texture.
				textures[row * 3 + col] = Scale3Textures.cut(texture, f.x + xs[col], f.y + ys[row], xs[col + 1] - xs[col], ys[row + 1] - ys[row]);
			}
		}
	}
}
