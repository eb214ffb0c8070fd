/*
 * Loads a texture atlas, a sprite tree and a plain PNG through the project's load tasks on the GL
 * thread. It checks what they produce: region names and frames, decoded pixels, display objects
 * built by key, and image size. Tasks are created inside GLTestView.runUntil work, and results are
 * read on the JUnit thread only after isFinished.
 */
package rs.lib.texture;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.bitmap.PixelBuffer;
import rs.lib.gl.GLTestView;
import rs.lib.pixi.BaseTextureLoadTask;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.MovieClip;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TextureLoadTest {

	@Test
	public void atlasAndSpriteTreeLoadFromAssets() throws Exception {
		GLTestView gl = new GLTestView();
		final TextureAtlasLoadTask[] atlasTask = new TextureAtlasLoadTask[1];
		final SimpleSpriteTreeLoadTask[] treeTask = new SimpleSpriteTreeLoadTask[1];
		gl.runUntil(() -> {
			atlasTask[0] = new TextureAtlasLoadTask(gl.renderer, "tutorial");
			atlasTask[0].start();
			treeTask[0] = new SimpleSpriteTreeLoadTask(gl.renderer, "clip/stage/snowman");
			treeTask[0].start();
		}, () -> atlasTask[0] != null && atlasTask[0].isFinished() && treeTask[0].isFinished());

		TextureAtlas atlas = atlasTask[0].getAtlas();
		// An empty prefix lists both regions, in this order.
		assertEquals(Arrays.asList("finger", "swipe_arrow"), atlas.getNames(""));
		Rectangle arrow = atlas.getRegion("swipe_arrow");
		assertEquals(4, arrow.x, 0);
		// These region values come from the atlas data: x 4 and frameY -2.
		assertEquals(-2, arrow.frameY, 0);
		// An unknown name gives null.
		assertNull(atlas.createImage("missing"));
		// rslib decoded the PNG: R, G, B, A bytes, alpha premultiplied
		IntBuffer pixels = atlas.getTexture().getPixelBuffer().getPixels();
		assertEquals(rgba(255, 0, 0, 255), pixels.get(0));
		// The fifth pixel reads 128 in all four bytes.
		assertEquals(rgba(128, 128, 128, 128), pixels.get(4));

		SpriteTree tree = treeTask[0].getSpriteTree();
		// buildDobForKey builds the Snowman display tree, and its children are found by name.
		DisplayObjectContainer snowman = (DisplayObjectContainer) tree.buildDobForKey("Snowman");
		DisplayObjectContainer head = (DisplayObjectContainer) snowman.getChildByName("head");
		assertTrue(head.getChildByName("leftEye") instanceof MovieClip);
		Sprite hat = (Sprite) snowman.getChildByName("hat");
		assertEquals(10, hat.getTexture().getFrame().x, 0);
		// The hat's texture is a frame at x 10 on the tree's shared base texture.
		assertSame(tree.getBaseTexture(), hat.getTexture().getBaseTexture());
		// An unknown key gives null.
		assertNull(tree.buildDobForKey("Nobody"));
	}

	@Test
	public void pngLoadsFromFileSystem() throws Exception {
		// a PNG outside the assets, as downloaded landscapes are, with native loading on (the default)
		File file = new File(Files.createTempDirectory("png").toFile(), "tutorial.png");
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("tutorial.png")) {
			Files.copy(in, file.toPath());
		}
		GLTestView gl = new GLTestView();
		final BaseTextureLoadTask[] task = new BaseTextureLoadTask[1];
		gl.runUntil(() -> {
			task[0] = new BaseTextureLoadTask(gl.renderer, file.getPath(), false);
			task[0].start();
		}, () -> task[0] != null && task[0].isFinished());
		// The load has no error, and the decoded buffer is 8 by 4, the size of tutorial.png.
		assertNull(task[0].getError());
		PixelBuffer pixels = task[0].myBaseTexture.getPixelBuffer();
		assertEquals(8, pixels.getWidth());
		assertEquals(4, pixels.getHeight());
	}

	private static int rgba(int r, int g, int b, int a) {
		// Writes r, g, b, a in that byte order and reads them back as one int in native order.
		// That is the value an IntBuffer over those bytes in native order returns.
		return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).put((byte) r).put((byte) g).put((byte) b).put((byte) a).getInt(0);
	}
}
