/*
 * Turns a bitmap into an RGBA pixel buffer ready for GL upload.
 */
package rs.lib.gl;

import android.graphics.Bitmap;

import rs.lib.bitmap.PixelBuffer;

public class TextureUtil {

	/**
	 * Copies the bitmap's pixels as GL_RGBA bytes; a bitmap of another config is converted to
	 * ARGB_8888 first.
	 */
	public static PixelBuffer createPixelBufferFromBitmap(Bitmap bitmap) {
		Bitmap source = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
		PixelBuffer result = PixelBuffer.create(source.getWidth(), source.getHeight());
		source.copyPixelsToBuffer(result.getPixels());
		// Rewinds so a reader starts at the first pixel, not where the copy stopped.
		result.getPixels().rewind();
		// Only the temporary ARGB_8888 copy is recycled; the caller's bitmap is left alone.
		if (source != bitmap) source.recycle();
		return result;
	}
}
