/*
 * Wraps a direct ByteBuffer, which lives outside the Java heap, and exposes it as ints. Width and
 * height are fixed at creation.
 */
package rs.lib.bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Decoded pixels outside the Java heap, 4 bytes a pixel in R, G, B, A memory order (premultiplied
 * alpha), rows from the top, ready for glTexImage2D with GL_RGBA / GL_UNSIGNED_BYTE.
 */
public class PixelBuffer {
	private final int myWidth;
	private final int myHeight;
	private IntBuffer myPixels;

	private PixelBuffer(int width, int height) {
		myWidth = width;
		myHeight = height;
		// The byte count is int arithmetic, so width * height must stay below 2^29 pixels. Native
		// byte order means the byte layout of each int written depends on the platform's
		// endianness.
		myPixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
	}

	public static PixelBuffer create(int width, int height) {
		return new PixelBuffer(width, height);
	}

	/**
	 * Null after release.
	 */
	public IntBuffer getPixels() {
		return myPixels;
	}

	public int getWidth() {
		return myWidth;
	}

	public int getHeight() {
		return myHeight;
	}

	public void release() {
		// Only drops this reference. Anyone still holding the IntBuffer keeps the direct memory
		// alive until that buffer is collected.
		myPixels = null;
	}
}
