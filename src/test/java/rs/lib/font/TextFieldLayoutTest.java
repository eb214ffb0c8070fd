/*
 * Checks TextField wrapping, centring and disposal. It uses a FontAtlas set up on a blank 256 by
 * 256 texture atlas whose one region covers the whole texture. Expected values come from the
 * font's own character metrics, read through getCharInfo, so they hold whatever font the platform
 * supplies. The check runs on the GL thread, and any failure is carried back and rethrown as an
 * AssertionError.
 */
package rs.lib.font;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.bitmap.PixelBuffer;
import rs.lib.gl.GLTestView;
import rs.lib.pixi.Sprite;
import rs.lib.texture.TextureAtlas;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TextFieldLayoutTest {

	@Test
	public void wrapsAtSpacesAndAlignsLines() throws Exception {
		GLTestView gl = new GLTestView();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		AtomicReference<Boolean> done = new AtomicReference<>(false);
		gl.runUntil(() -> {
			try {
				check(gl);
			} catch (Throwable t) {
				failure.set(t);
			}
			done.set(true);
		}, done::get);
		if (failure.get() != null) throw new AssertionError(failure.get());
	}

	private static void check(GLTestView gl) throws Exception {
		TextureAtlas atlas = new TextureAtlas(gl.renderer.createTexture(PixelBuffer.create(256, 256)),
				new JSONObject("{\"SubTexture\":[{\"name\":\"reserved\",\"x\":\"0\",\"y\":\"0\",\"width\":\"256\",\"height\":\"256\"}]}"));
		FontAtlas fontAtlas = new FontAtlas();
		fontAtlas.setup(gl.renderer.getTextureManager(), atlas);
		FontStyle style = new FontStyle("sans-serif", 20);
		Font font = fontAtlas.getFont(style);
		float a = font.getCharInfo('a').xAdvance, space = font.getCharInfo(' ').xAdvance;

		TextField tf = new TextField(fontAtlas, "aa aa\naaaa", style);
		// "aa aa" overflows at the last 'a' and breaks at the space; the newline ends the next line
		tf.setMaxWidth(4 * a + space - 1);
		assertEquals(3, tf.getHeight() / font.getLineHeight(), 0);
		assertEquals(4 * a, tf.getWidth(), 0);
		assertEquals(3, tf.getLines().size());

		// centred: each line moves left by half its own width
		tf.align = TextField.CENTER;
		tf.setText("aa");
		// The result is ignored. The call is there to lay out the new text before its sprites are
		// read.
		tf.getWidth();
		Sprite first = tf.getSprites().get(0);
		int left = font.getCharInfo('a').xOffset;
		// The line "aa" is 2a wide, so centring moves it left by a. The first glyph then sits at
		// its xOffset minus a, cut to an int.
		assertEquals((int) (left - a), first.getX(), 0);
		// Sprites left over from the longer text stay in the list. The third is past "aa" and
		// hidden.
		assertFalse(tf.getSprites().get(2).isVisible());

		// a disposed field is not held by the atlas's reload signal
		WeakReference<TextField> dropped = new WeakReference<>(new TextField(fontAtlas, "aa", style));
		dropped.get().dispose();
		// Up to 20 collections. The weak reference clears only once nothing, the atlas's reload
		// signal included, still holds the field.
		for (int i = 0; i < 20 && dropped.get() != null; i++) System.gc();
		assertNull(dropped.get());
	}
}
